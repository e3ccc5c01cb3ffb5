/*
 * Handles taps on category views, either by navigating to the category or by selecting it as the
 * active filter chip and redrawing the list.
 */
package app.ui;

import android.view.View;

import br.com.lorvevo.m3uplayer.MainActivity;

import app.media.MediaUtils;

 /**
  * With kind 0 the stored value goes to navigateTo. Any other kind sets selectedCategory and walks
  * every child of categoryRow. A chip is marked selected, with a matching state background, only
  * when its tag equals the value; for tags "A", "B", "C" and value "B", only the "B" chip is
  * selected. The content is then re-rendered and channelList scrolls back to position 0.
  */
 public final class CategoryClickListener implements View.OnClickListener { public final int kind; public final MainActivity activity; public final String value; public CategoryClickListener(MainActivity activity, String value, int kind){this.kind=kind;this.activity=activity;this.value=value;} public final void onClick(View view) { final String category = this.value; final MainActivity main = this.activity; switch(kind){ case 0:{ main.navigateTo(category); } break; default:{ main.selectedCategory = category; for (int i = 0; i < main.categoryRow.getChildCount(); i++) { View chip = main.categoryRow.getChildAt(i); boolean isCurrent = category.equals(chip.getTag()); chip.setSelected(isCurrent); chip.setBackground(MediaUtils.createStateDrawable(main, false, isCurrent)); } main.renderContent(); main.channelList.scrollToPosition(0); } } } }
