package app.ui;

import android.view.View;

import br.com.lorvevo.m3uplayer.MainActivity;

import app.media.MediaUtils;

 /**
  * Kind 0 navigates to the value. Other kinds make the value the current category. Each child of
  * categoryRow is selected only when its tag equals the value, so the tags must be the category
  * strings. Content is then re-rendered and scrolled back to the top.
  */
 public final class CategoryClickListener implements View.OnClickListener { public final int kind; public final MainActivity activity; public final String value; public CategoryClickListener(MainActivity activity, String str, int i){this.kind=i;this.activity=activity;this.value=str;} public final void onClick(View view) { final String str = this.value; final MainActivity main = this.activity; switch(kind){ case 0:{ main.navigateTo(str); } break; default:{ main.selectedCategory = str; for (int i = 0; i < main.categoryRow.getChildCount(); i++) { View childAt = main.categoryRow.getChildAt(i); boolean equals = str.equals(childAt.getTag()); childAt.setSelected(equals); childAt.setBackground(MediaUtils.createStateDrawable(main, false, equals)); } main.renderContent(); main.channelList.scrollToPosition(0); } } } }
