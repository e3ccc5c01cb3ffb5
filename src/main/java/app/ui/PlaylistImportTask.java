/*
 * Runs the three steps of importing a playlist, chosen by mode. Mode 0 imports a picked file, mode
 * 1 asks for the list's name, and any other mode downloads the list from its URL and imports it. A
 * non-null Playlist means an existing list is being replaced.
 */
package app.ui;

import app.util.AppHelpers;

import android.widget.EditText;

import br.com.lorvevo.m3uplayer.MainActivity;

 /**
  * The four-argument constructor fixes mode 1 and takes source before list and label, so argument
  * order matters. In mode 1 the suggested name drops a trailing ".m3u" or ".m3u8" in any case and
  * is then trimmed, so "Canais.M3U8" becomes "Canais"; an existing list's own name is used
  * instead. When the download or import fails, an IOException is rewrapped with
  * AppHelpers.userMessage before ImportErrorTask shows it on the UI thread.
  */
 public final class PlaylistImportTask implements Runnable { public final String label; public final int mode; public final MainActivity activity; public final String source; public final Playlist list; public PlaylistImportTask(MainActivity activity, String source, String label, Playlist list, int mode){this.mode=mode;this.activity=activity;this.source=source;this.label=label;this.list=list;} public PlaylistImportTask(MainActivity activity, String source, Playlist list, String label){this.mode=1;this.activity=activity;this.source=source;this.list=list;this.label=label;} public final void run() { switch(mode){ case 0:{ this.activity.importPlaylist(this.source, "", "file", this.label, this.list); } break; case 1:{ MainActivity main = this.activity; main.setStatus(""); EditText nameField = main.createSearchField("Nome da lista"); String defaultName = this.source.replaceFirst("(?i)\\.m3u8?$", "").trim(); final Playlist list = this.list; if (list != null) { defaultName = list.name; } nameField.setText(defaultName); DialogBuilder builder = new DialogBuilder(main); builder.title = list == null ? "Nomear lista" : "Substituir arquivo"; builder.customView = nameField; builder.negativeText = "Cancelar"; builder.negativeListener = null; builder.positiveText = "Importar"; builder.positiveListener = new ListDialogClickListener(main, nameField, this.label, list); builder.show(); } break; default:{ final String source = this.source; final String label = this.label; final Playlist list = this.list; MainActivity main = this.activity; try { main.importPlaylist(label, source, "url", AppHelpers.downloadPlaylist(source), list); } catch (Exception exception) { main.runOnUiThread(new ImportErrorTask(main, exception instanceof java.io.IOException ? new java.io.IOException(AppHelpers.userMessage(exception)) : exception, 0)); } } } } }
