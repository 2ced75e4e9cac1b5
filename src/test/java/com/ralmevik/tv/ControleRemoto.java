/*
 * Runs the app from standard input. iniciar opens the launcher login screen, then splits each line
 * into command, argument and rest and runs it through executar. After every line, seguir makes the
 * activity stack follow any start or finish. pilha holds the activity controllers with the current
 * one on top: abrir pushes onto it, and seguir pops finished activities and resumes the one
 * beneath. Commands act on the dialog shown by the current activity when there is one, otherwise
 * on the activity. The output marks changes with -> and <-, a screen dump with ==, and a failed
 * command with error:.
 */
package com.ralmevik.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app under Robolectric, its host here, and drives it like a remote control
 * with one command a line from standard input (see the README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class ControleRemoto extends TesteComPainel {

    /**
     * Newest controller on top. atual reads the top, so the stack is never empty after iniciar has
     * opened the first screen.
     */
    private final Deque<ActivityController<? extends Activity>> pilha = new ArrayDeque<>();
    /**
     * The active network at start; "net on" restores it and "net off" replaces it with null.
     */
    private NetworkInfo rede;
    /**
     * Down time of the current gesture: set on ACTION_DOWN and reused by the MOVE and UP events
     * after it.
     */
    private long toque;

    @Test
    public void iniciar() throws Exception {
        abrir(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(contexto(), TelaLoginActivity.class));
        rede = conectividade().getActiveNetworkInfo();
        ((AudioManager) contexto().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // UTF-8, so typed text with accents reaches setText unchanged.
        BufferedReader entrada = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String linha; (linha = entrada.readLine()) != null; ) {
            // The limit of 3 keeps the rest whole: "type campo_senha a b" gives {type,
            // campo_senha, a b}, so typed text and button labels may hold spaces.
            String[] p = linha.trim().split(" ", 3);
            // A failing command only prints its exception; the loop goes on with the next line.
            try {
                executar(p, linha);
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            // Runs even after an error, so a start or finish the command caused is still followed.
            seguir();
        }
    }

    private void executar(String[] p, String linha) throws Exception {
        // Looked up once per command. With no dialog showing, item and button fail here and the
        // loop prints the error.
        Dialog dialogo = dialogo();
        switch (p[0]) {
            case "type":
                // An unknown id name falls back to the focused view of the dialog, otherwise of
                // the activity. With no text after the name, the field is cleared.
                View campo = vista(p[1]);
                ((TextView) (campo != null ? campo : (dialogo != null ? dialogo.getCurrentFocus() : atual().getCurrentFocus())))
                        .setText(p.length > 2 ? p[2] : "");
                break;
            case "click":
                vista(p[1]).performClick();
                break;
            case "key":
                int codigo = KeyEvent.keyCodeFromString("KEYCODE_" + p[1]);
                // The key goes to the dialog's window when one shows, so its list receives the
                // D-pad keys.
                tecla((dialogo != null ? dialogo.getWindow() : atual().getWindow()).getDecorView(), codigo);
                break;
            case "swipe":
                // "swipe left" moves x 800 → 625 → 100; any other direction moves 100 → 275 → 800.
                // All points are at y 300 over 100 ms.
                float de = p[1].equals("left") ? 800 : 100;
                tocar(MotionEvent.ACTION_DOWN, de, 0);
                tocar(MotionEvent.ACTION_MOVE, (de + 450) / 2, 50);
                tocar(MotionEvent.ACTION_UP, 900 - de, 100);
                break;
            case "longpress":
                // Holds the finger down for one second with the looper running, then lifts it 1000
                // ms after the down time.
                tocar(MotionEvent.ACTION_DOWN, 400, 0);
                esperar(1);
                tocar(MotionEvent.ACTION_UP, 400, 1000);
                break;
            case "item":
                // p[1] is a zero-based row of the AlertDialog's list.
                shadowOf(((AlertDialog) dialogo).getListView()).performItemClick(Integer.parseInt(p[1]));
                break;
            case "button":
                for (int qual : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                    Button botao = ((AlertDialog) dialogo).getButton(qual);
                    // The label is everything after "button " (seven characters) in the trimmed
                    // line; only shown buttons with exactly that text are clicked.
                    if (botao.isShown() && botao.getText().toString().equals(linha.trim().substring(7))) {
                        botao.performClick();
                    }
                }
                break;
            case "open":
                // Matches this package's launcher activities by simple class name, as in "open
                // TelaLoginActivity"; every match is opened.
                Intent lancador = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(contexto().getPackageName());
                for (ResolveInfo atividade : contexto().getPackageManager().queryIntentActivities(lancador, 0)) {
                    if (atividade.activityInfo.name.endsWith("." + p[1])) {
                        abrir(new Intent(lancador).setClassName(contexto(), atividade.activityInfo.name));
                    }
                }
                break;
            case "file":
                // MODE_PRIVATE replaces any existing content. With no text after the name, the
                // file is left empty.
                try (FileOutputStream arquivo = contexto().openFileOutput(p[1], Context.MODE_PRIVATE)) {
                    arquivo.write((p.length > 2 ? p[2] : "").getBytes(StandardCharsets.UTF_8));
                }
                break;
            case "net":
                // without its network the device reaches no server: the panel is out of reach too
                if (p[1].equals("on")) {
                    painel.iniciar();
                } else {
                    painel.parar();
                }
                // With no active network, TelaSemConexao's null check sees the device as
                // disconnected.
                shadowOf(conectividade()).setActiveNetworkInfo(p[1].equals("on") ? rede : null);
                break;
            case "wait":
                // "wait 1.5" runs 30 steps of 50 ms.
                esperar(Double.parseDouble(p[1]));
                break;
            case "screen":
                mostrarTela(dialogo);
                // With a file name, the screen is also saved as a PNG.
                if (p.length > 1) {
                    salvarTela(dialogo, p[1]);
                }
                break;
            default:
                System.out.println("unknown command: " + linha);
        }
    }

    /** Lets the seconds pass with the main looper running, following the activities as they change. */
    private void esperar(double segundos) {
        // seguir runs after each 50 ms step, so an activity started midway is opened before more
        // time passes. Two seconds make 40 steps.
        for (int i = 0; i < segundos * 20; i++) {
            passar(0.05);
            seguir();
        }
    }

    /** Follows the activity that the current one started or went back to. */
    private void seguir() {
        // Runs pending main looper work first, so starts and finishes it queued become visible.
        ShadowLooper.idleMainLooper();
        Activity atual = atual();
        // getNextStartedActivity consumes the intent, so each start is opened once.
        Intent iniciada = shadowOf(atual).getNextStartedActivity();
        if (iniciada != null) {
            abrir(iniciada);
            seguir();
        } else if (atual.isFinishing() && pilha.size() > 1) {
            pilha.pop().pause().stop().destroy();
            pilha.peek().restart().resume();
            System.out.println("<- " + atual().getClass().getSimpleName());
            // Repeats until nothing changes, since the activity now on top may itself start or
            // finish another at once.
            seguir();
        }
    }

    private void abrir(Intent intent) {
        // The previous activity is paused and stopped before the new one is set up. If it is
        // already finishing, as after startActivity followed by finish, it is destroyed and
        // dropped so back never returns to it.
        ActivityController<? extends Activity> anterior = pilha.peek();
        if (anterior != null) {
            anterior.pause().stop();
            if (anterior.get().isFinishing()) {
                pilha.pop().destroy();
            }
        }
        try {
            // The intent must name a component; the class is loaded by that name.
            Class<? extends Activity> classe = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup takes the activity through create, start, postCreate, resume and visible, so
            // it is ready for events.
            pilha.push(Robolectric.buildActivity(classe, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        System.out.println("-> " + atual().getClass().getSimpleName());
    }

    private void tocar(int acao, float x, long depois) {
        if (acao == MotionEvent.ACTION_DOWN) {
            // Only a new gesture stamps a new down time; later events keep it, so the view sees
            // one gesture.
            toque = SystemClock.uptimeMillis();
        }
        // The event time is the down time plus depois, at y 300, with no meta state.
        MotionEvent evento = MotionEvent.obtain(toque, toque + depois, acao, x, 300, 0);
        atual().dispatchTouchEvent(evento);
        evento.recycle();
    }

    private void mostrarTela(Dialog dialogo) {
        Activity atual = atual();
        System.out.println("== " + atual.getClass().getSimpleName() + " \"" + atual.getTitle() + "\"");
        mostrar(atual.getWindow().getDecorView(), "  ");
        AudioManager audio = (AudioManager) atual.getSystemService(Context.AUDIO_SERVICE);
        System.out.println("  music volume: " + audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        if (dialogo instanceof AlertDialog) {
            AlertDialog alerta = (AlertDialog) dialogo;
            System.out.println("  dialog \"" + shadowOf(alerta).getTitle() + "\": " + shadowOf(alerta).getMessage());
            ListView lista = alerta.getListView();
            // A message-only dialog may have no list or no adapter. Each row is marked > when
            // selected and [x] when checked.
            for (int i = 0; lista != null && lista.getAdapter() != null && i < lista.getCount(); i++) {
                String marca = (lista.getSelectedItemPosition() == i ? ">" : " ") + (lista.isItemChecked(i) ? "[x] " : "[ ] ");
                System.out.println("    " + marca + i + ": " + lista.getAdapter().getItem(i));
            }
            for (int qual : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                // getButton may return null, so it is checked before isShown.
                if (alerta.getButton(qual) != null && alerta.getButton(qual).isShown()) {
                    System.out.println("    button: " + alerta.getButton(qual).getText());
                }
            }
        }
        System.out.println("  last toast: " + ShadowToast.getTextOfLatestToast());
    }

    private void mostrar(View vista, String recuo) {
        // isShown also checks the parents, so a hidden group skips its whole subtree.
        if (!vista.isShown()) {
            return;
        }
        // Lists print their count and only the rows on screen. Child c holds position first
        // visible + c: with first visible 5, child 2 is row 7.
        if (vista instanceof AdapterView) {
            AdapterView<?> lista = (AdapterView<?>) vista;
            System.out.println(recuo + nome(vista) + ": " + lista.getCount() + " items");
            for (int c = 0; c < lista.getChildCount(); c++) {
                int i = lista.getFirstVisiblePosition() + c;
                boolean marcado = i == lista.getSelectedItemPosition() || (lista instanceof AbsListView && ((AbsListView) lista).isItemChecked(i));
                System.out.println(recuo + (marcado ? "  * " : "    ") + i + ": " + conteudo(lista.getChildAt(c)).trim());
            }
        } else if (nome(vista) != null && contexto().getPackageName().equals(vista.getResources().getResourcePackageName(vista.getId()))) {
            String texto = vista instanceof TextView ? ((TextView) vista).getText().toString() : "shown";
            System.out.println(recuo + nome(vista) + ": " + texto + (vista instanceof Checkable && ((Checkable) vista).isChecked() ? " [x]" : ""));
        }
        // Adapter views are not entered again, since their rows were printed above.
        if (vista instanceof ViewGroup && !(vista instanceof AdapterView)) {
            for (int c = 0; c < ((ViewGroup) vista).getChildCount(); c++) {
                mostrar(((ViewGroup) vista).getChildAt(c), recuo);
            }
        }
    }

    /** The texts of a list's row, and the kind of each picture in it. */
    private String conteudo(View vista) {
        if (vista instanceof TextView) {
            // Each text ends in a space so the texts of one row stay apart; the caller trims the
            // last one.
            return ((TextView) vista).getText() + " ";
        }
        if (vista instanceof ImageView) {
            Drawable imagem = ((ImageView) vista).getDrawable();
            // The drawable's class name, such as BitmapDrawable, shows whether a logo loaded and
            // what kind it is.
            return "(" + (imagem == null ? "no picture" : imagem.getClass().getSimpleName()) + ") ";
        }
        StringBuilder texto = new StringBuilder();
        // Views that are not text, image or group add nothing.
        for (int c = 0; vista instanceof ViewGroup && c < ((ViewGroup) vista).getChildCount(); c++) {
            texto.append(conteudo(((ViewGroup) vista).getChildAt(c)));
        }
        return texto.toString();
    }

    private void salvarTela(Dialog dialogo, String arquivo) throws Exception {
        View tela = atual().getWindow().getDecorView();
        // The bitmap is the size of the activity's decor view; its pixels are drawn in the base
        // class's native graphics mode.
        Bitmap imagem = Bitmap.createBitmap(tela.getWidth(), tela.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(imagem);
        tela.draw(canvas);
        if (dialogo != null) {
            View janela = dialogo.getWindow().getDecorView();
            // A dialog with right gravity is placed against the right edge, any other is centred
            // horizontally; both are centred vertically. A 400 px dialog on a 960 px screen starts
            // at x 560 on the right, or at 280 when centred.
            boolean direita = (dialogo.getWindow().getAttributes().gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT;
            // Darkens the activity with translucent black before the dialog is drawn over it.
            canvas.drawColor(0x99000000);
            canvas.translate(direita ? tela.getWidth() - janela.getWidth() : (tela.getWidth() - janela.getWidth()) / 2f,
                    (tela.getHeight() - janela.getHeight()) / 2f);
            janela.draw(canvas);
        }
        // The path is resolved against the JVM's working directory, not the app's files.
        try (FileOutputStream saida = new FileOutputStream(arquivo)) {
            imagem.compress(Bitmap.CompressFormat.PNG, 100, saida);
        }
        System.out.println("  saved " + arquivo);
    }

    /** The view with that id name, in the dialog that shows, else in the activity. */
    private View vista(String nome) {
        // getIdentifier returns 0 for a name that is not an id of this package.
        int id = contexto().getResources().getIdentifier(nome, "id", contexto().getPackageName());
        Dialog dialogo = dialogo();
        View vista = dialogo != null && id != 0 ? dialogo.findViewById(id) : null;
        // The dialog is searched first, then the activity. An unknown name returns null without
        // searching.
        return vista != null || id == 0 ? vista : atual().findViewById(id);
    }

    private String nome(View vista) {
        try {
            // getResourceEntryName throws for NO_ID and for ids outside the resources; that
            // exception is read as having no name.
            return vista.getResources().getResourceEntryName(vista.getId());
        } catch (RuntimeException semNome) {
            return null;
        }
    }

    /** The current activity's dialog that shows, if any. */
    private Dialog dialogo() {
        Dialog mostrado = null;
        for (Dialog dialogo : ShadowDialog.getShownDialogs()) {
            Context dono = dialogo.getContext();
            // Unwraps context wrappers until an activity is reached, so a dialog built on a
            // wrapped context still belongs to its activity.
            while (dono instanceof ContextWrapper && !(dono instanceof Activity)) {
                dono = ((ContextWrapper) dono).getBaseContext();
            }
            // When several dialogs match, the last one in the shown list wins.
            if (dialogo.isShowing() && dono == atual()) {
                mostrado = dialogo;
            }
        }
        return mostrado;
    }

    private Activity atual() {
        // Throws when the stack is empty.
        return pilha.peek().get();
    }

    private Context contexto() {
        return RuntimeEnvironment.getApplication();
    }

    private ConnectivityManager conectividade() {
        return (ConnectivityManager) contexto().getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
