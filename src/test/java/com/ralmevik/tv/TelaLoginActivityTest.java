/*
 * Login screen tests. A right password opens the player with the channel list and saves the login,
 * so a fresh login screen comes back filled in and continues by itself. Saving off leaves no
 * password. A wrong password, a failing list or a rejected saved login each show a popup and open
 * nothing.
 */
package com.ralmevik.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TelaLoginActivityTest extends TesteComPainel {

    @Test
    public void senhaValidaAbreOPlayerComAListaESalvaOLoginParaEntrarSozinhoOuOLimpa() {
        // With lento on login_cliente, the assertion below shows the click returns before the
        // login request reaches the panel.
        painel.lento = "login_cliente";
        TelaLoginActivity login = entrar("4321", true);
        assertFalse("the click waits for the panel", painel.pedidos.toString().contains("login_cliente"));
        abrir(login, VideoViewActivity.class);
        assertTrue(login.isFinishing());
        // The CPF is sent as digits only: 123.456.789-00 becomes usuario 12345678900.
        assertTrue(painel.pedidos.contains("/ativacao/php/mobile/login_cliente.php?usuario=12345678900&senha=4321"));
        assertTrue(TelaLoginActivity.ListaCanais.Lista, TelaLoginActivity.ListaCanais.Lista.startsWith(
                "#EXTM3U Albdroid TV#EXTINF:-1,101 - Canal Umhttp://127.0.0.1:8555/live/4321/4321/um.ts#EXTINF:-1,102 - Canal Dois"));

        TelaLoginActivity proxima = Robolectric.buildActivity(TelaLoginActivity.class).setup().get();
        assertEquals("123.456.789-00", ((EditText) proxima.findViewById(R.id.campo_cpf)).getText().toString());
        assertEquals("4321", ((EditText) proxima.findViewById(R.id.campo_senha)).getText().toString());
        abrir(proxima, VideoViewActivity.class);
        // Splitting on #EXTINF gives the header plus one part per channel, so five parts mean four
        // channels.
        assertEquals(4, TelaLoginActivity.ListaCanais.Lista.split("#EXTINF").length - 1);

        abrir(entrar("4321", false), VideoViewActivity.class);
        TelaLoginActivity semSenhaSalva = Robolectric.buildActivity(TelaLoginActivity.class).setup().get();
        // The login in the step before had saving off, so the new screen's password field is
        // empty.
        assertEquals("", ((EditText) semSenhaSalva.findViewById(R.id.campo_senha)).getText().toString());
    }

    /** The login attempt shows a new popup with that message and opens no player. */
    private static void semPlayer(String mensagem, Supplier<TelaLoginActivity> tentativa) {
        // Keeps the popup already present, so the wait only ends on a new one.
        AlertDialog anterior = ShadowAlertDialog.getLatestAlertDialog();
        TelaLoginActivity login = tentativa.get();
        esperarAte(() -> ShadowAlertDialog.getLatestAlertDialog() != anterior, 5);
        assertEquals(mensagem, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void senhaErradaLoginSalvoRecusadoOuListaQueFalhaNaoAbremOPlayer() {
        semPlayer("Usuário inválido!", () -> entrar("9999", false));

        // Appending ",inexistente" to the client's third field must make the list download fail.
        painel.clientes.get(0)[2] += ",inexistente";
        semPlayer("Não foi possível baixar a lista de canais!", () -> entrar("4321", true));

        // Changing the client's first field from 4321 to 4322 makes the login saved earlier fail
        // when a new screen tries it by itself.
        painel.clientes.get(0)[0] = "4322";
        semPlayer("Usuário inválido!", () -> Robolectric.buildActivity(TelaLoginActivity.class).setup().get());
    }
}
