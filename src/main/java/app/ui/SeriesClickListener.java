/*
 * Handles the buttons on the series screen: season tabs, resume, a background job, closing and
 * reloading the episodes.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import br.com.lorvevo.m3uplayer.PreviewActivity;
import br.com.lorvevo.m3uplayer.SeriesActivity;

import app.dispatch.JobTask;

import java.util.ArrayList;

 /**
  * Kind 0 reads the tapped view's tag as an Integer season value. Kind 1 opens PreviewActivity for
  * the episode returned by pickResumeEpisode, with an empty live_ids list, and does nothing when
  * that episode is null. Kind 2 submits JobTask code 22 for the current series key. Kind 3 closes
  * the screen. Every other kind shows a loading status and then submits a BackgroundTask with
  * reload set to true.
  */
 public final class SeriesClickListener implements View.OnClickListener { public final int kind; public final SeriesActivity activity; public SeriesClickListener(SeriesActivity activity, int kind){ this.kind=kind; this.activity=activity; } public final void onClick(View view) { switch(kind){ case 0:{ this.activity.selectSeason((Integer) view.getTag(), true); } break; case 1:{ SeriesActivity activity = this.activity; Channel episode = activity.pickResumeEpisode(); if (episode != null) { Intent intent = new Intent(activity, PreviewActivity.class); intent.putExtra("content_id", episode.key); intent.putStringArrayListExtra("live_ids", new ArrayList<>()); activity.startActivity(intent); } } break; case 2:{ SeriesActivity activity = this.activity; BackgroundExecutor.submit(new JobTask(activity, activity.currentSeries.key, 22)); } break; case 3:{ this.activity.finish(); } break; default:{ SeriesActivity activity = this.activity; activity.showStatus("Carregando episódios…", true, false); String seriesKey = activity.currentSeries.key; boolean reload = true; BackgroundExecutor.submit(new BackgroundTask(activity, seriesKey, reload, 1)); } break; } } }
