/*
 * Drives the launcher under Robolectric to add M3U lists from an HTTP address or a picked
 * document, to rename, reload, disable and delete a list, and to override one item's category.
 * Each test signs in and starts the activity through the base class. It then acts only through
 * visible texts, buttons and dialogs, and waits with Loop.until on the activity's fields. Effects
 * on the account server are checked by polling its playlist answer as raw JSON text and searching
 * it for a list's name or for a deleted-id record.
 */
package br.com.lorvevo.m3uplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import app.ui.Playlist;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import support.Loop;

/** Adding lists from an address or a file, and managing them, from the launcher. */
public class MainListsTest extends MainScreenBase {

    @Test
    public void addListFromAddress() throws Exception {
        // signIn grants a monthly plan, so the add-list flow is open; start returns only once the
        // activity reports uiReady.
        signIn();
        start();
        // importList blocks until the adapter holds 7 items, one per #EXTINF entry in LIST.
        importList();
        assertTrue(shows("7 itens carregados em “Minha lista”."));
        Playlist list = activity.playlistSources.get(0);
        assertEquals("url", list.sourceType);
        assertEquals(http.url("/lista.m3u"), list.source);
        assertEquals(7, list.itemCount);
        // Queued for the account sync, which sends it to the server.
        assertTrue(Loop.until(() -> synced(list.name), 10_000));
    }

    @Test
    public void expiredAccountIsSentToItsAccountInsteadOfAddingLists() throws Exception {
        // A null plan registers the account without granting any access, so the activity comes up
        // with isExpired set.
        signIn(null);
        start();
        assertTrue(activity.isExpired);
        assertTrue(Loop.until(() -> dialogTexts().contains("Seu acesso terminou"), 10_000));
        // For an expired account the add button starts AccountActivity with no "mode" extra
        // instead of opening the source chooser, and no list is added.
        click(activity.getWindow().getDecorView(), "＋ Lista");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(null, next.getStringExtra("mode"));
        assertTrue(activity.playlistSources.isEmpty());
    }

    @Test
    public void emptyOrUnreachableAddressGivesItsMessage() throws Exception {
        signIn();
        start();
        // An empty address is refused before any request, so the message is already shown without
        // polling.
        addFromUrl("Sem endereço", "");
        assertTrue(shows("Informe o nome e o endereço da lista."));
        // Binding port 0 and closing the socket yields a local port with nothing listening, so the
        // import's connection fails and the no-connection message appears.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        addFromUrl("Fora do ar", "http://127.0.0.1:" + port + "/lista.m3u");
        assertTrue(Loop.until(() -> shows("Sem conexão com o servidor. Verifique a internet e tente novamente."), 10_000));
        // serveList serves /vazia.m3u with an empty body, which gives the empty-or-invalid
        // message.
        addFromUrl("Vazia", http.url("/vazia.m3u"));
        assertTrue(Loop.until(() -> shows("A lista está vazia ou não contém entradas M3U válidas."), 10_000));
        // None of the three failed attempts stored a source, so the empty-state text is still on
        // screen.
        assertTrue(activity.playlistSources.isEmpty());
        assertTrue(shows("Nenhuma lista ainda"));
    }

    @Test
    public void addListFromFile() throws Exception {
        signIn();
        start();
        // The document ends in .txt and holds plain text, so it is refused as an incompatible
        // format.
        Uri notM3u = Uri.parse("content://br.test.docs/root/notas.txt");
        pickDocument(notM3u, "texto");
        assertTrue(Loop.until(() -> shows("Formato incompatível. Escolha um arquivo .m3u ou .m3u8."), 5_000));

        // The uppercase .M3U8 extension is still accepted, and the name field is prefilled with
        // the file name minus its extension.
        Uri file = Uri.parse("content://br.test.docs/root/Canais.M3U8");
        pickDocument(file, LIST);
        assertTrue(Loop.until(() -> dialogTexts().contains("Nomear lista"), 5_000));
        List<EditText> fields = new ArrayList<>();
        collect(dialogView(), EditText.class, fields);
        assertEquals("Canais", fields.get(0).getText().toString());
        click(dialogView(), "Importar");
        assertTrue(Loop.until(() -> activity.channelAdapter.getItemCount() == 7, 10_000));
        assertEquals("file", activity.playlistSources.get(0).sourceType);
        assertEquals("Canais", activity.playlistSources.get(0).name);
        assertTrue(rows().contains("Canal Notícias"));
    }

    /**
     * Registers the content under the uri in the shadow content resolver, then opens the file
     * option. It checks that an ACTION_OPEN_DOCUMENT picker was requested and answers it with
     * RESULT_OK and the uri as data, as the system picker would. The stream is registered first so
     * it is in place whenever the activity opens that uri.
     */
    private void pickDocument(Uri uri, String content) {
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
        click(activity.getWindow().getDecorView(), "＋ Lista");
        click(dialogView(), "Arquivo do aparelho (.m3u ou .m3u8)");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void renameReloadDisableAndDeleteAList() throws Exception {
        // The handler reads body on every request, so setting it from the test thread changes what
        // the same address serves on the next load.
        AtomicReference<String> body = new AtomicReference<>(LIST);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/lista.m3u", exchange -> {
            byte[] bytes = body.get().getBytes(StandardCharsets.UTF_8);
            // The declared length is the UTF-8 byte count, not the character count; accented names
            // such as "Notícias" take more bytes than characters.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            signIn();
            start();
            addFromUrl("Minha lista", "http://127.0.0.1:" + server.getAddress().getPort() + "/lista.m3u");
            assertTrue(Loop.until(() -> activity.channelAdapter.getItemCount() == 7, 15_000));
            View screen = activity.getWindow().getDecorView();

            openListOptions();
            click(dialogView(), "Renomear");
            List<EditText> fields = new ArrayList<>();
            collect(dialogView(), EditText.class, fields);
            fields.get(0).setText("Esportes e mais");
            click(dialogView(), "Salvar");
            // The rename is applied to the in-memory source, then polled on the server to confirm
            // the sync carried the new name.
            assertTrue(Loop.until(() -> "Esportes e mais".equals(activity.playlistSources.get(0).name), 5_000));
            assertTrue(Loop.until(() -> synced("Esportes e mais"), 10_000));

            // Reload: the address now serves one more channel; the list is replaced in place.
            body.set(LIST + "#EXTINF:-1 group-title=\"Esportes\",Canal Extra\nhttp://127.0.0.1:9/live/extra.ts\n");
            // The id is kept to prove the reload replaced the same entry rather than adding a new
            // one, and later to find the deletion record on the server.
            String id = activity.playlistSources.get(0).id;
            openListOptions();
            click(dialogView(), "Recarregar lista");
            // Eight items means the 7 original entries plus "Canal Extra" from the changed body.
            assertTrue(Loop.until(() -> activity.channelAdapter.getItemCount() == 8, 10_000));
            assertEquals(1, activity.playlistSources.size());
            assertEquals(id, activity.playlistSources.get(0).id);
            assertEquals("Esportes e mais", activity.playlistSources.get(0).name);

            click(screen, "☰");
            // The side menu holds one list, so its first CheckBox is that list's enable toggle;
            // unchecking it empties the channel list.
            CheckBox use = (CheckBox) firstOf(activity.playlistsLayout, CheckBox.class);
            use.performClick();
            assertTrue(Loop.until(() -> activity.channelAdapter.getItemCount() == 0 && shows("Nenhuma lista ativa"), 5_000));
            assertFalse(activity.playlistSources.get(0).selected);
            click(screen, "Informações da lista atual");
            assertTrue(dialogTexts().contains("Nenhuma lista está ativa no momento."));
            click(screen, "☰");
            ((CheckBox) firstOf(activity.playlistsLayout, CheckBox.class)).performClick();
            // Checking it again brings back all 8 items without another import.
            assertTrue(Loop.until(() -> activity.channelAdapter.getItemCount() == 8, 5_000));
            click(screen, "Informações da lista atual");
            // The summary's exact form: the active count, the total, a blank line, then one bullet
            // per active list with its item count.
            assertTrue(dialogTexts().contains("1 lista ativa · 8 itens\n\n• Esportes e mais — 8 itens"));

            openListOptions();
            // The first "Excluir" is the list option; the second click below hits the confirm
            // dialog's button with the same label, since dialogView always reads the latest
            // dialog.
            click(dialogView(), "Excluir");
            assertTrue(dialogTexts().contains("Excluir lista?"));
            click(dialogView(), "Excluir");
            assertTrue(Loop.until(() -> activity.playlistSources.isEmpty() && shows("Nenhuma lista ainda"), 5_000));
            assertTrue(shows("Lista excluída."));
            assertTrue(Loop.until(() -> deletedOnServer(id), 10_000));
        } finally {
            // Stopped in finally with no delay, so a failed assertion does not leave the handler's
            // port bound.
            server.stop(0);
        }
    }

    @Test
    public void fixAnItemsCategory() throws Exception {
        signIn();
        start();
        importList();
        View screen = activity.getWindow().getDecorView();
        // A long press on the row opens the category-fix dialog; choosing "Filme" stores the
        // override "movie" for that item.
        row("Rádio Um").container.performLongClick();
        assertTrue(dialogTexts().contains("Corrigir categoria"));
        click(dialogView(), "Filme");
        click(screen, "Filmes");
        assertTrue(Loop.until(() -> rows().contains("Rádio Um"), 5_000));
        // The movies tab now lists the two "Filmes |" entries followed by the moved radio item, in
        // that order.
        assertEquals(Arrays.asList("Filme Ação Um (2020)", "Comédia Dois", "Rádio Um"), rows());
        assertEquals("movie", store().getItem(item("Rádio Um").key).categoryOverride);
        click(screen, "Outros");
        // The "Outros" tab is left with only the series entry.
        assertEquals(Arrays.asList("Minha Série"), rows());
    }

    /** Side menu › the list's row › its options. */
    private void openListOptions() {
        click(activity.getWindow().getDecorView(), "☰");
        activity.playlistsLayout.getChildAt(0).performClick();
        // Lets the options dialog finish opening before callers read dialogView.
        Loop.run(20);
    }

    /**
     * Searches the tree depth-first with the root first and returns the first view of the given
     * type. It throws AssertionError with the type's name when there is none, failing the test.
     */
    private static View firstOf(View root, Class<? extends View> type) {
        List<View> found = new ArrayList<>();
        collect(root, View.class, found);
        for (View view : found) {
            if (type.isInstance(view)) {
                return view;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private boolean synced(String name) {
        try {
            // Looks for the name as a JSON string member in the raw answer text. Any error counts
            // as not yet synced, so Loop.until keeps polling.
            return serverPlaylists().contains("\"name\":\"" + name + "\"");
        } catch (Exception e) {
            return false;
        }
    }

    private boolean deletedOnServer(String id) {
        try {
            String answer = serverPlaylists();
            // Expects the id as the first member of an entry in the "deleted" array; errors count
            // as not yet deleted.
            return answer.contains("\"deleted\":[{\"id\":\"" + id + "\"");
        } catch (Exception e) {
            return false;
        }
    }
}
