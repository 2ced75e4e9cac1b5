package com.ralmevik.tv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import painel.Painel;

/** Starts the stand-in panel for each test, and runs the app's main looper while a test waits. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class TesteComPainel {

    /**
     * JUnit builds one instance per test method, so each test gets its own panel.
     */
    final Painel painel = new Painel();
    /** The controllers of the activities that abrir created, destroyed after the test. */
    final List<ActivityController<? extends Activity>> controles = new ArrayList<>();

    static {
        // On Android URLConnection.getContent() hands back the stream; the JVM would decode a PNG into an ImageProducer
        try {
            URLConnection.setContentHandlerFactory(tipo -> new ContentHandler() {
                @Override
                public Object getContent(URLConnection conexao) throws IOException {
                    return conexao.getInputStream();
                }
            });
        } catch (Error jaDefinida) {
            // set by an earlier sandbox of this JVM
        }
    }

    @Before
    public void iniciarPainel() throws IOException {
        painel.iniciar();
        // Static state outlives a test within the same sandbox, so it is reset before each one.
        TelaLoginActivity.ListaCanais.Lista = "";
        TelaSemConexao.ErroConexaoVideoView.erroConexao = false;
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false); // a TV is driven by its remote
    }

    @After
    public void pararPainel() {
        // Activities still alive are destroyed so their handlers stop posting before the panel
        // stops.
        for (ActivityController<? extends Activity> controle : controles) {
            if (!controle.get().isDestroyed()) {
                controle.pause().stop().destroy();
            }
        }
        painel.parar();
    }

    /** Runs the main looper until the condition holds, for at most the given seconds. */
    static void esperarAte(BooleanSupplier condicao, double segundos) {
        // The deadline is on wall time, since the looper's clock only moves when passar runs.
        long fim = System.nanoTime() + (long) (segundos * 1e9);
        while (!condicao.getAsBoolean()) {
            // The condition is checked before each step, so one already true returns without
            // waiting.
            assertTrue("the wait ran out", System.nanoTime() < fim);
            passar(0.05);
        }
    }

    /** Lets time pass, on the wall clock and on the main looper's clock. */
    static void passar(double segundos) {
        // 0.1 s gives 2 steps. Fractions round up, so 0.07 s also gives 2.
        for (int i = 0; i < segundos * 20; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Both clocks advance in 50 ms steps, keeping background threads, which see real time,
            // in line with looper timers.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    /** Presses and releases a key on the window of that view, through its input queue, as a remote's key arrives. */
    static void tecla(View janela, int codigo) {
        // Key events go to the focused view, which needs its window to have focus.
        janela.getRootView().getViewRootImpl().windowFocusChanged(true);
        for (int acao : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            janela.getRootView().getViewRootImpl().dispatchInputEvent(new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), acao, codigo, 0));
            // The looper runs after both down and up, so handlers see them in order.
            ShadowLooper.idleMainLooper();
        }
    }

    /** Types a CPF and the password into the login screen, sets "Salvar senha" and clicks the button. */
    static TelaLoginActivity entrar(String senha, boolean salvar) {
        TelaLoginActivity login = Robolectric.buildActivity(TelaLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.campo_cpf)).setText("123.456.789-00");
        ((EditText) login.findViewById(R.id.campo_senha)).setText(senha);
        ((CheckBox) login.findViewById(R.id.check_salvar_senha)).setChecked(salvar);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    /** The activity that the given one started, once it started one, created as the system would. */
    <T extends Activity> T abrir(Activity origem, Class<T> classe) {
        Intent[] aberta = new Intent[1];
        // The array lets the lambda hand out the intent it found.
        esperarAte(() -> (aberta[0] = shadowOf(origem).getNextStartedActivity()) != null, 10);
        // On failure the message names the class that was actually started.
        assertTrue(aberta[0].getComponent().getClassName(), aberta[0].getComponent().getClassName().equals(classe.getName()));
        ActivityController<T> criada = Robolectric.buildActivity(classe, aberta[0]).setup();
        // Kept so pararPainel destroys it after the test.
        controles.add(criada);
        return criada.get();
    }
}
