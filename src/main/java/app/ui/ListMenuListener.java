/*
 * Acts on choices from a playlist's options dialog and on the confirm button of its delete dialog,
 * sending slow work to the activity's ioExecutor.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.TextView;

import br.com.lorvevo.m3uplayer.MainActivity;

import app.dispatch.JobTask;

 /**
  * With kind 0, which selects the action. Index 0 reloads the list: a "url" list with an empty
  * source only shows an error toast, a "url" list with a source is downloaded again on ioExecutor
  * through PlaylistImportTask mode 2, and any other source type opens the file picker for that
  * list. Index 1 opens a rename dialog prefilled with the current name. Any other index asks for
  * delete confirmation, whose positive button is this class with kind 1. That kind queues JobTask
  * code 13 for the list on ioExecutor.
  */
 public final class ListMenuListener implements DialogInterface.OnClickListener { public final int kind; public final MainActivity activity; public final Playlist list; public ListMenuListener(MainActivity activity, Playlist list, int kind){ this.kind=kind; this.activity=activity; this.list=list; } public final void onClick(DialogInterface dialog, int which) { switch(kind){ case 0:{ MainActivity main = this.activity; final Playlist list = this.list; if (which == 0) { if (list.sourceType.equals("url")) { if (list.source.isEmpty()) { main.showToast("Esta lista não possui um endereço salvo.", true); } else { main.setStatus("Baixando lista…"); main.ioExecutor.execute(new PlaylistImportTask(main, list.source, list.name, list, 2)); } } else { main.pickFile(list); } } else if (which != 1) { DialogBuilder builder = new DialogBuilder(main); builder.title = "Excluir lista?"; builder.message = "“" + list.name + "” e os canais dela serão removidos deste dispositivo."; builder.negativeText = "Cancelar"; builder.negativeListener = null; builder.positiveText = "Excluir"; builder.positiveListener = new ListMenuListener(main, list, 1); builder.show(); } else { TextView nameField = main.createSearchField("Nome da lista"); nameField.setText(list.name); DialogBuilder builder = new DialogBuilder(main); builder.title = "Renomear lista"; builder.customView = nameField; builder.negativeText = "Cancelar"; builder.negativeListener = null; builder.positiveText = "Salvar"; builder.positiveListener = new DialogActionListener(main, nameField, list, 1); builder.show(); } } break; default:{ MainActivity main = this.activity; main.ioExecutor.execute(new JobTask(main, this.list, 13)); } break; } } }
