package app.ui;

import android.content.Intent;
import android.view.View;

import br.com.lorvevo.m3uplayer.PreviewActivity;
import br.com.lorvevo.m3uplayer.SeriesActivity;

import app.dispatch.JobTask;

import java.util.ArrayList;

 /**
  * Kind 0 expects the clicked view's tag to be an Integer season. Kind 1 opens the resume episode
  * with an empty live_ids list, or does nothing if there is none. Kind 2 submits a task for the
  * current series and kind 3 closes the screen. Any other kind shows a loading status and reloads
  * episodes with reload set to true.
  */
 public final class SeriesClickListener implements View.OnClickListener { public final int kind; public final SeriesActivity activity; public SeriesClickListener(SeriesActivity activity, int kind){ this.kind=kind; this.activity=activity; } public final void onClick(View view) { switch(kind){ case 0:{ SeriesActivity activity = this.activity; activity.selectSeason((Integer) view.getTag(), true); } break; case 1:{ SeriesActivity activity2 = this.activity; Channel pickResumeEpisode = activity2.pickResumeEpisode(); if (pickResumeEpisode != null) { Intent intent = new Intent(activity2, (Class<?>) PreviewActivity.class); intent.putExtra("content_id", pickResumeEpisode.key); intent.putStringArrayListExtra("live_ids", new ArrayList<>()); activity2.startActivity(intent); } } break; case 2:{ SeriesActivity activity3 = this.activity; BackgroundExecutor.submit(new JobTask(activity3, activity3.currentSeries.key, 22)); } break; case 3:{ this.activity.finish(); } break; default:{ SeriesActivity activity4 = this.activity; activity4.showStatus("Carregando episódios…", true, false); String str = activity4.currentSeries.key; boolean reload = true; BackgroundExecutor.submit(new BackgroundTask(activity4, str, reload, 1)); } break; } } }
