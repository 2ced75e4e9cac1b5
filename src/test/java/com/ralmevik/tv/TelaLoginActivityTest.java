package com.ralmevik.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TelaLoginActivityTest extends TesteComPainel {

    @Test
    public void senhaValidaAbreOPlayerComAListaESalvaOLoginParaEntrarSozinhoOuOLimpa() {
        TelaLoginActivity login = entrar("4321", true);
        abrir(login, VideoViewActivity.class);
        assertTrue(login.isFinishing());
        assertTrue(TelaLoginActivity.ListaCanais.Lista, TelaLoginActivity.ListaCanais.Lista.startsWith(
                "#EXTM3U Albdroid TV#EXTINF:-1,101 - Canal Umhttp://127.0.0.1:8555/live/4321/4321/um.ts#EXTINF:-1,102 - Canal Dois"));

        TelaLoginActivity.ListaCanais.Lista = "";
        TelaLoginActivity proxima = Robolectric.buildActivity(TelaLoginActivity.class).setup().get();
        assertEquals("4321", ((EditText) proxima.findViewById(R.id.campo_senha)).getText().toString());
        abrir(proxima, VideoViewActivity.class);
        assertTrue(TelaLoginActivity.ListaCanais.Lista.contains("104 - Filmes"));

        abrir(entrar("4321", false), VideoViewActivity.class);
        TelaLoginActivity semSenhaSalva = Robolectric.buildActivity(TelaLoginActivity.class).setup().get();
        assertEquals("", ((EditText) semSenhaSalva.findViewById(R.id.campo_senha)).getText().toString());
    }

    @Test
    public void senhaErradaMostraUsuarioInvalido() {
        TelaLoginActivity login = entrar("9999", false);
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Usuário inválido!", shadowOf(popup).getMessage().toString());
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }
}
