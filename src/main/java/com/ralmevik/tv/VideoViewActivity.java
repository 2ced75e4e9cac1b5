/*
 * Full-screen live TV player: it splits the channel list held in
 * TelaLoginActivity.ListaCanais.Lista on '#' and plays the chosen entry's URL with ExoPlayer as a
 * looping source. Channels change through D-pad or channel keys, typed numbers, horizontal swipes
 * or a side menu; these paths set canalInicial, VideoURL and nome_Canal and then call
 * rodaStreaming, which also fetches a program-guide overlay that a 5 s RemindTask hides again.
 * From the menu, pressing right on a channel opens its schedule, and checked rows are kept in a
 * private file as '@'-separated records. A once-per-second timer compares those records with the
 * clock to offer a switch and also sends a pulse request. Playback errors retry while a network is
 * up; otherwise the channel is handed to TelaSemConexao through static fields and onCreate
 * restores it when this activity starts again.
 */
package com.ralmevik.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.view.GestureDetectorCompat;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveVideoTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

/**
 * Implements OnGestureListener itself, so the GestureDetectorCompat built in onCreate with this as
 * its listener calls back onFling and onLongPress here.
 */
public class VideoViewActivity extends Activity implements GestureDetector.OnGestureListener {

    // Debug Tag
    private static final String TAG = "VideoViewActivity";
    /**
     * Index into canais of the channel now playing. Being static, it keeps its value across
     * instances of this activity; the menu turns it into a row by subtracting 2, and the up/down
     * handlers wrap it between getCanalIni and canais.length - 1.
     */
    public static int canalInicial;

    VideoView videoview;
    VideoView videoview2;
    private ProgressBar pb;
    ProgressDialog pDialog;
    int progresso;
    /**
     * Countdown read by AtualizaTempo; TimerTutorial hides the tutorial image when it reaches
     * zero, seven one-second ticks after it starts.
     */
    int segundos = 7;
    int segundosEpg = 5;
    TextView labelCanal;
    String numeroCanal = "";

    private SimpleExoPlayer         player;
    private AudioManager            audio;
    private SimpleExoPlayerView     simpleExoPlayerView;

    private GestureDetectorCompat mDetector;

    /**
     * One-element final array so the anonymous prepaid-check thread in onCreate can append to it;
     * response lines are joined with no separator.
     */
    final String[] response = {""};
    ImageView imgepg;

    ImageView imglogoepg;
    TextView epgprog1;
    TextView epgprog2;
    TextView epgnrnomecanal;

    ImageView imgsinopse;
    ImageView imglogoepgsinopse;
    TextView epgprog1sinopse;
    TextView epgprog2sinopse;
    TextView epgnrnomecanalsinopse;
    TextView sinopse1;
    TextView sinopse2;

    /**
     * rodaStreaming parses whatever this holds at call time, so every switch path sets it before
     * calling rodaStreaming.
     */
    String VideoURL = "";

    TextView list_text_view;

    Handler mHandler= new Handler();

    AlertDialog alerta;
    AlertDialog alertaGrade;
    /**
     * Channel entries hold a name between the first ',' and the first 'http', then the stream URL
     * from 'http' to the end; getNomeCanal and getUrlCanal rely on that layout.
     */
    String[] canais;

    /**
     * Set by onFling to '+' or '-' for the direction of the last swipe.
     */
    Character flagControlaCanais = '+';
    /**
     * A cancelled java.util.Timer cannot schedule again, so every channel change cancels this one
     * and replaces it with a new Timer before scheduling a fresh RemindTask.
     */
    Timer timerEpg = new Timer();
    Timer timer_agendamento;

    String nome_Canal = "";
    private int CONT_BTN_ODEMAND = 0;
    private String server = "";
    /**
     * Kept so rodaStreaming registers its listener on the first call only; later calls re-prepare
     * the same player, which keeps it.
     */
    private ExoPlayer.EventListener playerListener;
    /**
     * Channel highlighted in the menu when right was pressed, and its URL; the schedule dialog
     * copies both into new agenda records.
     */
    String canalSelected = "";
    String urlCanalSelected = "";
    Animation slide_in_up, slide_out_up, slide_in_down, slide_out_down;
    Button btn_sair;
    ViewFlipper viewFlipper;


    /**
     * Filled by CarregaIconesMenu on a background thread in canais order from index 2, with a
     * fallback icon for each failed download, so entry k belongs to canais[k + 2].
     */
    ArrayList<Drawable> imgidList = new ArrayList<Drawable>();

    /**
     * Run on a plain Thread from onCreate because CarregaIconesMenu makes one network request per
     * channel.
     */
    private Runnable LoadMenu = new Runnable() {
        @Override
        public void run() {
            CarregaIconesMenu();
        }
    };


    /**
     * Sets up the window, views and player, picks the first channel, starts playback and then the
     * timers and background requests. TelaLoginActivity.ListaCanais.Lista must already hold the
     * channel list, because it is split here with no fallback.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        requestWindowFeature(Window.FEATURE_PROGRESS);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
            // Lets the synchronous HTTP calls made on the UI thread, such as InsereNovaConexao,
            // AtualizaPulso and the guide requests in SetProgramacaoEpg, run without the default
            // policy throwing NetworkOnMainThreadException.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); // hide nav bar

        setContentView(R.layout.exoplayer);

        server = getString(R.string.ip_dominio);

        imgepg = (ImageView) findViewById(R.id.imgepg);

        imgsinopse = (ImageView) findViewById(R.id.imgsinopse);
        imglogoepgsinopse = (ImageView) findViewById(R.id.imglogoepgsinopse);
        epgnrnomecanalsinopse = (TextView) findViewById(R.id.nr_nome_canal_sinopse);
        epgprog1sinopse = (TextView) findViewById(R.id.prog1sinopse);
        epgprog2sinopse = (TextView) findViewById(R.id.prog2sinopse);
        sinopse1 = (TextView) findViewById(R.id.sinopse1);
        sinopse2 = (TextView) findViewById(R.id.sinopse2);

        // The synopsis panel starts hidden; SetProgramacaoEpg fills sinopse1 and sinopse2 but
        // keeps this panel invisible too.
        imgsinopse.setVisibility(View.INVISIBLE);
        imglogoepgsinopse.setVisibility(View.INVISIBLE);
        epgnrnomecanalsinopse.setVisibility(View.INVISIBLE);
        epgprog1sinopse.setVisibility(View.INVISIBLE);
        epgprog2sinopse.setVisibility(View.INVISIBLE);
        sinopse1.setVisibility(View.INVISIBLE);
        sinopse2.setVisibility(View.INVISIBLE);

        btn_sair = (Button) findViewById(R.id.btn_sair);

        // 1. Create a default TrackSelector
        BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        // Adaptive selection chooses among a stream's video tracks using the bandwidth that
        // bandwidthMeter measures.
        TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveVideoTrackSelection.Factory(bandwidthMeter);
        TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

// 2. Create a default LoadControl
        LoadControl loadControl = new DefaultLoadControl();

// 3. Create the player
        player = ExoPlayerFactory.newSimpleInstance(this, trackSelector, loadControl);

        simpleExoPlayerView = (SimpleExoPlayerView) findViewById(R.id.player_view);

        // No on-screen controller, so the remote keys and gestures handled in this class are the
        // only controls; RESIZE_MODE_FILL stretches the video to the view regardless of its aspect
        // ratio.
        simpleExoPlayerView.setUseController(false);
        simpleExoPlayerView.requestFocus();
        simpleExoPlayerView.setPlayer(player);
        simpleExoPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);

        labelCanal = (TextView) findViewById(R.id.labelCanal);
        labelCanal.setVisibility(View.INVISIBLE);

        // Index 2 is taken as the first channel throughout: the start channel below, the icon loop
        // and the menu's row offset of 2 all assume it.
        canais = TelaLoginActivity.ListaCanais.Lista.split("#");

        // Stored activation code, or '' when the config file is missing or empty.
        String codigo = LerCodigoAtivacao();

        try {
            // Pauses the UI thread for one second before the start channel is chosen.
            Thread.sleep(1000);
            // When TelaSemConexao sent the app back after a playback failure, SemConexao left the
            // channel in its static fields; resume it and clear the flag so a later failure can
            // open that screen again. Otherwise start at canais[2].
            if (TelaSemConexao.ErroConexaoVideoView.erroConexao) {
                VideoURL = TelaSemConexao.ErroConexaoVideoView.VideoUrl;
                nome_Canal = TelaSemConexao.ErroConexaoVideoView.NomeCanal;
                TelaSemConexao.ErroConexaoVideoView.erroConexao = false;
            } else {
                VideoURL = getUrlCanal(canais[2]);
                nome_Canal = getNomeCanal(canais[2]);
            }
        }
        catch(InterruptedException e) {
            e.printStackTrace();
        }

        timerEpg.schedule(new RemindTask(),5000);

        // Icons load on their own thread while playback starts; ControlaMenu shows them only once
        // one exists for every row.
        new Thread(LoadMenu).start();
        rodaStreaming();


        // execucao modulo PREPAGO

        if(!codigo.equals("")){
            final int posFim = codigo.indexOf("|");
            // Example: 'ABC123|pre' gives posFim 6, finalCodigo 'ABC123' and tipoAtivacao 'pre';
            // spaces in the type part are removed.
            final String tipoAtivacao = codigo.substring(posFim+1).replace(" ","");
            final String finalCodigo = codigo.substring(0,posFim);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    URL url = null;
                    try {
                        if(tipoAtivacao.equals("pre")) url = new URL(server + "/php/prepago/app/verificavalidade.php?getexpiracao=getexpiracao&codigo="+finalCodigo);
                        else if(tipoAtivacao.equals("cre")) url = new URL(server + "/php/prepago/app/verificavalidade.php?getexpiracaocre=getexpiracaocre&codigo="+finalCodigo);
                        // For a type other than 'pre', 'cre' or 'pos', url is still null here, and
                        // the exception from url.openConnection lands in the catch below.
                        if(!tipoAtivacao.equals("pos")){
                            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                            String s;
                            BufferedReader buffer = new BufferedReader(new InputStreamReader(in));
                            while ((s = buffer.readLine()) != null) {
                                response[0] += s;
                            }
                            urlConnection.disconnect();
                            // The joined response body is set as the activity title.
                            setTitle(response[0]);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        // The detector feeds onFling and onLongPress; onTouchEvent hands it every touch.
        this.mDetector = new GestureDetectorCompat(this,this);

        // Blocking request on the UI thread; its reply becomes UsuarioPlayer.id_usuario, which
        // AtualizaPulso sends on every tick of timer_agendamento.
        InsereNovaConexao();

        timer_agendamento = new Timer();
        // First run after 1 s, then every 1 s until onDestroy cancels it.
        timer_agendamento.scheduleAtFixedRate(timerTask_agendamento, 1000, 1000);

    } // fim onCreate

    /**
     * Schedule rows for the channel picked in the menu. The GetGradeEpg thread writes it;
     * GradeEpg(String) reads it on the UI thread only after joining that thread.
     */
    String[] GradeEpg = {""};

    TimerTask timerTask_agendamento = new TimerTask() {
        @Override
        public void run() {

            // Both steps run on the UI thread: the agenda check may show a dialog, and
            // AtualizaPulso makes its blocking request there.
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    RodaAgendamentoPrograma();
                    AtualizaPulso();
                }
            });
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
        Log.v(TAG, "onStop()...");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.v(TAG, "onDestroy()...");

        // Cancelling both timers stops their pending tasks before the player they would touch is
        // released.
        timer_agendamento.cancel();
        timerEpg.cancel();
        player.release();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Only playWhenReady is cleared; the prepared source stays, so onResume continues the same
        // stream.
        pausePlayer();

        Log.v(TAG, "onPause()...");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Also runs right after onCreate, where rodaStreaming has already set playWhenReady.
        startPlayer();

        Log.v(TAG, "onResume()...");
    }

    private void pausePlayer() {
        player.setPlayWhenReady(false);
        player.getPlaybackState();
    }
    private void startPlayer() {
        player.setPlayWhenReady(true);
        player.getPlaybackState();
    }


    /**
     * Shows the channel list as a single-choice dialog on the right, 40% of the screen wide.
     * Picking a row saves the old channel, switches and restarts playback; pressing right on a row
     * opens that channel's schedule.
     */
    private void ControlaMenu() {
        ArrayList <String> itensList = new ArrayList<String>();
        // Rows come from every entry except empty ones and the header line; the offset of 2 used
        // below matches rows to canais when those skipped entries are exactly canais[0] and
        // canais[1].
        for (String iten : canais) {
            if (!iten.equals("") && !iten.equals("EXTM3U Albdroid TV"))
                itensList.add(getNomeCanal(iten));

        }

        Drawable[] imgid = imgidList.toArray(new Drawable[imgidList.size()]);
        String[] itens = itensList.toArray(new String[itensList.size()]);
        ListAdapter adapter;

        // Icons are used only when their count equals the row count; while CarregaIconesMenu is
        // still running, a text-only ArrayAdapter is used instead.
        if (imgid.length == itens.length) {
            adapter = new CustomListAdapter(this, itens, imgid);
        } else {
            adapter= new ArrayAdapter<String>(this, R.layout.itens_menu, R.id.Itemname, itens); }

        String response2 = "";

        try {
            URL url = new URL(server + "/php/verificanotificacaocliente.php?verificanotificacaocliente=verificanotificacaocliente&token=" + LerCodigoAtivacao());
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            String s;
            BufferedReader buffer = new BufferedReader(new InputStreamReader(in));
            while ((s = buffer.readLine()) != null) {
                response2 += s;
            }
            urlConnection.disconnect();

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MenuTheme);
        // canalInicial - 2 marks the current row; any negative value leaves no row checked.
        builder.setSingleChoiceItems(adapter, canalInicial - 2, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Row 'which' maps back to canais[which + 2]; for example, the third row (which =
                // 2) plays canais[4].
                canalInicial = which + 2;

                SalvaUltimoCanal(nome_Canal, VideoURL);
                VideoURL = getUrlCanal(canais[canalInicial]);
                nome_Canal = getNomeCanal(canais[canalInicial]);
                GetEpg();
                timerEpg.cancel();
                timerEpg = new Timer();
                timerEpg.schedule(new RemindTask(), 5000);

                // This one channel name, compared with spaces removed, asks for a code before
                // playing. VideoURL and nome_Canal already point to it, so cancelling the prompt
                // keeps the previous stream playing while those fields name the new channel.
                if (nome_Canal.trim().replace(" ", "").equals("SEXPRIVEHD")) PopupCanalBloqueado();
                else rodaStreaming();

                // Records the menu pick in the shared static holder and counts picks.
                DoubleClick.Canal = nome_Canal;
                DoubleClick.vezes++;

            }
        });

        if (btn_sair.getParent() != null) ((ViewGroup) btn_sair.getParent()).removeView(btn_sair);
        btn_sair.setVisibility(View.VISIBLE);

        alerta = builder.create();
        alerta.getListView().setSelector(R.color.item_color_menu);
        alerta.show();
        alerta.getWindow().setGravity(Gravity.RIGHT);

        Rect displayRectangle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        // Width is 40% of the visible frame and the current height is kept; a frame 1920 px wide
        // gives a 768 px dialog.
        alerta.getWindow().setLayout((int) (displayRectangle.width() * 0.4f), alerta.getWindow().getAttributes().height);

        DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent KEvent) {

                // Only events whose action is not ACTION_DOWN pass, so the right key acts on
                // release; returning false still lets the dialog handle the key.
                if (KEvent.getAction() != KeyEvent.ACTION_DOWN) {

                    switch (keyCode) {

                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            ListView lv = alerta.getListView();
                            // The highlighted row's toString is taken as the channel name and
                            // compared with getNomeCanal of each entry from index 2; the first
                            // match sets the URL for agenda records. With no match,
                            // urlCanalSelected keeps its earlier value.
                            final Object v = lv.getSelectedItem();
                            String nome_canal = v.toString();
                            canalSelected = nome_canal;

                            for (int i = 2; i < canais.length; i++) {
                                if (getNomeCanal(canais[i]).equals(canalSelected)) {
                                    urlCanalSelected = getUrlCanal(canais[i]);
                                    break;
                                }
                            }
                            GradeEpg(nome_canal);
                            break;

                    }
                }
                return false;
            }
        };

        alerta.setOnKeyListener(keylistener);
    }

    /**
     * Fetches one logo per channel in canais order from index 2, so imgidList lines up with the
     * menu rows. The file name is the channel name with spaces turned into '-', accents stripped
     * and lower-cased: '101 - Canção ' becomes '101---cancao-'. A failed fetch adds the bundled
     * icone drawable instead, which keeps the count equal to the number of channels.
     */
    private void CarregaIconesMenu() {

        int qtdCanais = canais.length;
        for (int i = 2 ; i < qtdCanais ; i++) {
            String nomeCanal = getNomeCanal(canais[i]).replace(" ", "-");
            nomeCanal = removerAcentos(nomeCanal).toLowerCase();
            InputStream is = null;
            try {
                is = (InputStream) new URL(server + "/canais_logos/" + nomeCanal + ".png").getContent();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (is != null) {
                Drawable d = Drawable.createFromStream(is, "src name");
                imgidList.add(d);
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                Drawable d = getResources().getDrawable(R.drawable.icone, getTheme());
                imgidList.add(d);
            }
        }
    }


    public String removerAcentos(String input) {
        // NFD splits an accented letter into its base letter plus combining marks, and the pattern
        // deletes the marks: 'ç' becomes 'c' and 'ã' becomes 'a'. Characters with no decomposition
        // pass through unchanged.
        String normalizedString = Normalizer.normalize(input, Normalizer.Form.NFD);
        Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        return pattern.matcher(normalizedString).replaceAll("");
    }

    /**
     * Asks for a code in a masked single-line field. A match with the fixed code starts the stream
     * already placed in VideoURL; anything else shows a toast and starts nothing.
     */
    private void PopupCanalBloqueado() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        // Setting Dialog Title
        alertDialog.setTitle("Canal Bloqueado");

        // Setting Dialog Message
        alertDialog.setMessage("Entre com a Senha!");

        // Set an EditText view to get user input
        final EditText input = new EditText(this);

        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        // Masking comes from this transformation method; the input type set above is a URI
        // variation, not a password type.
        input.setTransformationMethod(PasswordTransformationMethod.getInstance());

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);
        alertDialog.setView(input);

        // On pressing OK button
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (input.getText().toString().equals("6969")) {
                    rodaStreaming();
                } else {
                    Toast.makeText(getApplicationContext(), "Senha Inválida!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // on pressing cancel button
        alertDialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * Handles the remote. Up/down and channel keys step through canais with wrap-around, centre
     * opens the menu, volume keys change the music stream with the system volume UI, and digits
     * build a number acted on 2 s later. Up keys and volume keys return at once; the others go on
     * to the number timer and super.onKeyDown.
     */
    public boolean onKeyDown(final int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // Example with 10 entries and the first URL at index 2: from 9, up gives 10, which is
            // out of range, so it wraps to 2. From 2, down gives 1, which is below getCanalIni, so
            // it wraps to 9.
            canalInicial++;
            if (canalInicial < canais.length) {
                // The channel being left is saved before the fields change.
                SalvaUltimoCanal(nome_Canal, VideoURL);
                VideoURL = getUrlCanal(canais[canalInicial]);
                nome_Canal = getNomeCanal(canais[canalInicial]);
            } else if (canalInicial >= canais.length) {
                SalvaUltimoCanal(nome_Canal, VideoURL);
                canalInicial = getCanalIni(canais);
                VideoURL = getUrlCanal(canais[canalInicial]);
                nome_Canal = getNomeCanal(canais[canalInicial]);
            }

            timerEpg.cancel();
            timerEpg = new Timer();
            timerEpg.schedule(new RemindTask(),5000);
            // rodaStreaming also fetches the guide for the new channel, so no separate GetEpg call
            // is made here.
            rodaStreaming();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            canalInicial--;
            if (canalInicial >= getCanalIni(canais)) {
                SalvaUltimoCanal(nome_Canal, VideoURL);
                VideoURL = getUrlCanal(canais[canalInicial]);
                nome_Canal = getNomeCanal(canais[canalInicial]);
            } else if (canalInicial < getCanalIni(canais)) {
                SalvaUltimoCanal(nome_Canal, VideoURL);
                canalInicial = canais.length - 1;
                VideoURL = getUrlCanal(canais[canalInicial]);
                nome_Canal = getNomeCanal(canais[canalInicial]);
            }

            timerEpg.cancel();
            timerEpg = new Timer();
            timerEpg.schedule(new RemindTask(),5000);
            rodaStreaming();
        }

        // Channel keys repeat the D-pad logic exactly.
        if (keyCode == KeyEvent.KEYCODE_CHANNEL_UP) {
            canalInicial++;
            if (canalInicial < canais.length) {
                SalvaUltimoCanal(nome_Canal, VideoURL);
                VideoURL = getUrlCanal(canais[canalInicial]);
                nome_Canal = getNomeCanal(canais[canalInicial]);
            } else if (canalInicial >= canais.length) {
                SalvaUltimoCanal(nome_Canal, VideoURL);
                canalInicial = getCanalIni(canais);
                VideoURL = getUrlCanal(canais[canalInicial]);
                nome_Canal = getNomeCanal(canais[canalInicial]);
            }

            timerEpg.cancel();
            timerEpg = new Timer();
            timerEpg.schedule(new RemindTask(),5000);
            rodaStreaming();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
            canalInicial--;
            if (canalInicial >= getCanalIni(canais)) {
                SalvaUltimoCanal(nome_Canal, VideoURL);
                VideoURL = getUrlCanal(canais[canalInicial]);
                nome_Canal = getNomeCanal(canais[canalInicial]);
            } else if (canalInicial < getCanalIni(canais)) {
                SalvaUltimoCanal(nome_Canal, VideoURL);
                canalInicial = canais.length - 1;
                VideoURL = getUrlCanal(canais[canalInicial]);
                nome_Canal = getNomeCanal(canais[canalInicial]);
            }

            timerEpg.cancel();
            timerEpg = new Timer();
            timerEpg.schedule(new RemindTask(),5000);
            rodaStreaming();
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) ControlaMenu();

        if(keyCode==KeyEvent.KEYCODE_VOLUME_DOWN) { audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI); return true; }
        if(keyCode==KeyEvent.KEYCODE_VOLUME_UP) { audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI); return true; }

        // na busca por números
        switch (keyCode) {
            // Each digit is appended through montaNumeroCanal, which caps it at four, and the
            // running number is shown on labelCanal.
            case KeyEvent.KEYCODE_0:
                montaNumeroCanal("0");
                labelCanal.setText(numeroCanal);
                labelCanal.setVisibility(View.VISIBLE);
                break;
            case KeyEvent.KEYCODE_1:
                montaNumeroCanal("1");
                labelCanal.setText(numeroCanal);
                labelCanal.setVisibility(View.VISIBLE);
                break;
            case KeyEvent.KEYCODE_2:
                montaNumeroCanal("2");
                labelCanal.setText(numeroCanal);
                labelCanal.setVisibility(View.VISIBLE);
                break;
            case KeyEvent.KEYCODE_3:
                montaNumeroCanal("3");
                labelCanal.setText(numeroCanal);
                labelCanal.setVisibility(View.VISIBLE);
                break;
            case KeyEvent.KEYCODE_4:
                montaNumeroCanal("4");
                labelCanal.setText(numeroCanal);
                labelCanal.setVisibility(View.VISIBLE);
                break;
            case KeyEvent.KEYCODE_5:
                montaNumeroCanal("5");
                labelCanal.setText(numeroCanal);
                labelCanal.setVisibility(View.VISIBLE);
                break;
            case KeyEvent.KEYCODE_6:
                montaNumeroCanal("6");
                labelCanal.setText(numeroCanal);
                labelCanal.setVisibility(View.VISIBLE);
                break;
            case KeyEvent.KEYCODE_7:
                montaNumeroCanal("7");
                labelCanal.setText(numeroCanal);
                labelCanal.setVisibility(View.VISIBLE);
                break;
            case KeyEvent.KEYCODE_8:
                montaNumeroCanal("8");
                labelCanal.setText(numeroCanal);
                labelCanal.setVisibility(View.VISIBLE);
                break;
            case KeyEvent.KEYCODE_9:
                montaNumeroCanal("9");
                labelCanal.setText(numeroCanal);
                labelCanal.setVisibility(View.VISIBLE);
                break;
        }

        // trigger busca por número
        Timer timer = new Timer();
        // Each key press that gets here schedules its own 2 s check on a new Timer. The first
        // check after a run of digits acts on whatever was typed by then and clears numeroCanal;
        // later checks see length 0, which falls to the default case and does nothing. Example:
        // '1' then '2' within 2 s makes the first check run mudaCanal with '12'.
        timer.schedule(new TimerTask() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // 4 chars
                        if (numeroCanal.length() == 4) {
                            mudaCanal();
                        } else if (numeroCanal.length() < 4) {
                            int count = numeroCanal.length();
                            switch (count) {
                                case 1:
                                    mudaCanal();
                                    break;
                                case 2:
                                    mudaCanal();
                                    break;
                                case 3:
                                    mudaCanal();
                                    break;
                                default:
                            }
                        }
                    }
                });
            }}, 2000);

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Keeps the first four digits: typing 1, 2, 3, 4, 5 leaves '1234'.
     */
    private void montaNumeroCanal(String numero) {
        numeroCanal += numero;
        if (numeroCanal.length()>4) {
            numeroCanal = numeroCanal.substring(0,4);
        }
    }

    /**
     * Looks for entries whose name, up to its first '-', trims to the typed number; '101 - Canal'
     * matches '101'. cont counts every entry, skipped ones included, so cont - 1 is the entry's
     * index in canais. A match clears numeroCanal, which suppresses the not-found toast; the label
     * is cleared either way.
     */
    private void mudaCanal() {
        int cont = 0;
        for (String canal : canais) {
            cont++;
            if (!canal.equals("") && !canal.equals("EXTM3U Albdroid TV")) {
                String aux[] = getNomeCanal(canal).split("\\-");
                if (aux[0].trim().equals(numeroCanal)) {
                    SalvaUltimoCanal(nome_Canal, VideoURL);
                    canalInicial = cont - 1;
                    VideoURL = getUrlCanal(canais[canalInicial]);
                    nome_Canal = getNomeCanal(canais[canalInicial]);
                    numeroCanal = "";
                    GetEpg();
                    timerEpg.cancel();
                    timerEpg = new Timer();
                    timerEpg.schedule(new RemindTask(),5000);
                    rodaStreaming();
                }
            }
        }
        if (!numeroCanal.equals("")) {
            Toast.makeText(getApplicationContext(), "O canal " + numeroCanal + " não existe!", Toast.LENGTH_SHORT).show();
        }
        numeroCanal = "";
        labelCanal.setText("");
        labelCanal.setVisibility(View.INVISIBLE);
    }

    /**
     * Plays VideoURL from the start. Each call builds a new extractor source wrapped in
     * LoopingMediaSource, so the stream restarts when it ends, then prepares the player with it,
     * replacing any previous source, and starts playback. It ends by fetching the guide for
     * nome_Canal.
     */
    private void rodaStreaming() {
        Uri mp4VideoUri = Uri.parse(VideoURL);
        // Measures bandwidth during playback. Can be null if not required.
        DefaultBandwidthMeter bandwidthMeterA = new DefaultBandwidthMeter();
// Produces DataSource instances through which media data is loaded.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this,
                Util.getUserAgent(this, "tenp4r6t9babqhej").substring(0, 16), bandwidthMeterA);
// The player will be able to decode and render MP4 files.
        ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        // With no event handler or listener given here, load failures reach this class only
        // through the player's onPlayerError.
        MediaSource videoSource = new ExtractorMediaSource(mp4VideoUri, dataSourceFactory, extractorsFactory, null, null);

        final LoopingMediaSource loopingSource = new LoopingMediaSource(videoSource);
        player.prepare(loopingSource);

        player.setPlayWhenReady(true);

        // The null check keeps repeated rodaStreaming calls from stacking listeners on the same
        // player.
        if (playerListener == null) player.addListener(playerListener = new ExoPlayer.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest) { }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroupArray, TrackSelectionArray trackSelectionArray) { }

            @Override
            public void onLoadingChanged(boolean isLoading) { }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) { }

            @Override
            public void onPlayerError(ExoPlaybackException e) {
                // With the network up, the same URL is prepared again. With none, SemConexao runs
                // unless the no-connection flag is already set; onCreate clears that flag when the
                // app comes back.
                if (VerificaConexao()){
                    rodaStreaming();
                } else {
                    if (!TelaSemConexao.ErroConexaoVideoView.erroConexao) {
                        SemConexao();
                    }
                }
            }

            @Override
            public void onPositionDiscontinuity() { }
        });

        GetEpg();
    }

    /**
     * Hands the current channel to TelaSemConexao through its static fields and finishes this
     * activity; onCreate reads them back.
     */
    private void SemConexao() {
        TelaSemConexao.ErroConexaoVideoView.erroConexao = true;
        TelaSemConexao.ErroConexaoVideoView.VideoUrl = VideoURL;
        TelaSemConexao.ErroConexaoVideoView.NomeCanal = nome_Canal;

        Intent myIntent = new Intent(VideoViewActivity.this, TelaSemConexao.class);
        VideoViewActivity.this.startActivity(myIntent);
        finish();
    }

    private int contaCanais(String[] canais) {
        int qtdCanais = 0;
        for (int i=0; i<canais.length; i++) {
            if (canais[i].indexOf("http") != -1) {
                qtdCanais++;
            }
        }
        return qtdCanais;
    }

    /**
     * Index of the first entry containing 'http', the lowest index the wrap-around uses; 0 when no
     * entry has one.
     */
    private int getCanalIni(String[] canais) {
        int canalIni = 0;
        for (int i=0; i<canais.length; i++) {
            if (canais[i].indexOf("http") != -1) {
                canalIni = i;
                break;
            }
        }
        return canalIni;
    }

    private String getUrlCanal(String canal) {
        int iniUrl = canal.indexOf("http");
        String urlCanal = canal.substring(iniUrl);
        return urlCanal;
    }

    private String getNomeCanal(String canal) {
        int iniNome = canal.indexOf(",") + 1;
        int fimNome = canal.indexOf("http");
        String nomeCanal = canal.substring(iniNome,fimNome);
        return nomeCanal;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    /**
     * A long press opens the same channel menu as the centre key.
     */
    @Override
    public void onLongPress(MotionEvent e) {
        ControlaMenu();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes to the detector first; the superclass result is returned whatever the
        // detector did.
        this.mDetector.onTouchEvent(event);
        // Be sure to call the superclass implementation
        return super.onTouchEvent(event);
    }

    /**
     * Horizontal swipes longer than 50 px switch channel: right-to-left advances and left-to-right
     * goes back, while vertical movement is ignored. Example: x 400 to x 300 gives 100 > 50, so
     * AvancaCanal runs. Returns true even when the distance is too short.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        float sensitvity = 50;
        if((e1.getX() - e2.getX()) > sensitvity){
            flagControlaCanais = '+';
            AvancaCanal();
        } else if((e2.getX() - e1.getX()) > sensitvity){
            flagControlaCanais = '-';
            RetornaCanal();
        }

        return true;
    }

    /**
     * Same wrap-around as the up key, but the channel being left is not passed to
     * SalvaUltimoCanal. GetEpg runs here and again at the end of rodaStreaming.
     */
    public void AvancaCanal() {
        canalInicial++;
        if (canalInicial < canais.length) {
            VideoURL = getUrlCanal(canais[canalInicial]);
            nome_Canal = getNomeCanal(canais[canalInicial]);
        } else if (canalInicial >= canais.length) {
            canalInicial = getCanalIni(canais);
            VideoURL = getUrlCanal(canais[canalInicial]);
            nome_Canal = getNomeCanal(canais[canalInicial]);
        }
        GetEpg();
        timerEpg.cancel();
        timerEpg = new Timer();
        timerEpg.schedule(new RemindTask(),5000);
        rodaStreaming();
    }

    /**
     * Mirror of AvancaCanal: stepping below getCanalIni wraps to the last entry.
     */
    public void RetornaCanal() {
        canalInicial--;
        if (canalInicial >= getCanalIni(canais)) {
            VideoURL = getUrlCanal(canais[canalInicial]);
            nome_Canal = getNomeCanal(canais[canalInicial]);
        } else if (canalInicial < getCanalIni(canais)) {
            canalInicial = canais.length - 1;
            VideoURL = getUrlCanal(canais[canalInicial]);
            nome_Canal = getNomeCanal(canais[canalInicial]);
        }
        GetEpg();
        timerEpg.cancel();
        timerEpg = new Timer();
        timerEpg.schedule(new RemindTask(),5000);
        rodaStreaming();
    }

    /**
     * Reads the first line of the private file named 'config_' plus the file_config string. A
     * missing file is caught, and an empty one makes readLine return null; both give ''.
     */
    private String LerCodigoAtivacao() {
        String codigo = new String();
        try {
            FileInputStream inputStream = openFileInput("config_" + getString(R.string.file_config));
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            codigo = bufferedReader.readLine();
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (codigo == null) codigo = "";
        return codigo;
    }

    /**
     * Ticks once a second on its own Timer. When AtualizaTempo returns false, the timer is
     * cancelled and the tutorial image is removed from the layout; from segundos = 7 that happens
     * on the seventh tick.
     */
    private void TimerTutorial() {
        final Timer timer = new Timer();
        TimerTask tarefa = new TimerTask() {
            @Override
            public void run() {
                try
                {
                    runOnUiThread(new Runnable() {

                        public void run() {
                            if(!AtualizaTempo()) {
                                timer.cancel();

                                ImageView imgtutorial = (ImageView) findViewById(R.id.imgtutorial);
                                imgtutorial.setVisibility(View.GONE);


                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        timer.scheduleAtFixedRate(tarefa, 1000, 1000);
    }

    /**
     * Decrements segundos and returns false only when it reaches exactly 0.
     */
    public boolean AtualizaTempo() {
        segundos--;
        if(segundos==0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Hides the five guide-overlay views on the UI thread, looking each view up again. Scheduled 5
     * s after start and after each channel change.
     */
    class RemindTask extends TimerTask {
        public void run() {
            runOnUiThread(new Runnable() {
                public void run()
                {

                    imgepg = (ImageView) findViewById(R.id.imgepg);
                    imgepg.setVisibility(View.GONE);
                    imglogoepg = (ImageView) findViewById(R.id.imglogoepg);
                    imglogoepg.setVisibility(View.GONE);
                    epgprog1 = (TextView) findViewById(R.id.prog1);
                    epgprog1.setVisibility(View.GONE);
                    epgprog2 = (TextView) findViewById(R.id.prog2);
                    epgprog2.setVisibility(View.GONE);
                    epgnrnomecanal = (TextView) findViewById(R.id.nr_nome_canal);
                    epgnrnomecanal.setVisibility(View.GONE);

                }
            });
        }
    }

    /**
     * On a new thread, fetches guide text for nome_Canal with spaces removed and splits it on '@'.
     * With three or more parts, any ' - S' suffix is cut from the first two ('A - Sxyz' becomes
     * 'A') before SetProgramacaoEpg is called; with fewer parts it is called with empty strings.
     * An IOException is printed and the overlay is left unchanged.
     */
    private void GetEpg() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    String nomeCanal = nome_Canal.trim().replace(" ", "");
                    String respostaEpg = "";

                    URL url = new URL(server + "/epg/epg_z3_teste.php?nome_canal=" + nomeCanal);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    String s;
                    BufferedReader buffer = new BufferedReader(new InputStreamReader(in));
                    while ((s = buffer.readLine()) != null) {
                        respostaEpg += s;
                    }
                    urlConnection.disconnect();

                    String[] epg = respostaEpg.split("@");

                    if (epg.length > 2) {
                        if (epg[0].contains(" - S")) {
                            String[] aux1 = epg[0].split(" - S");
                            epg[0] = aux1[0];
                        }

                        if (epg[1].contains(" - S")) {
                            String[] aux2 = epg[1].split(" - S");
                            epg[1] = aux2[0];
                        }

                        SetProgramacaoEpg(epg[0], epg[1], epg[2]);
                    } else {
                        SetProgramacaoEpg("","","");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Runs on the UI thread and makes its own two blocking requests. The logo comes from
     * epg_z.php, falling back to icone when it cannot be decoded; the guide text from
     * epg_z3_teste.php is split on '|' into current program, next program and two synopses. It
     * then shows the overlay and keeps the synopsis panel hidden.
     */
    private void SetProgramacaoEpg(final String programaAtual, final String proximoPrograma, final String nrCanal) {

        runOnUiThread(new Runnable() {
            public void run()
            {
                Bitmap image[] = new Bitmap[1];
                String nomeCanal = nome_Canal.trim().replace(" ", "");
                try {
                    ImageView img1 = (ImageView) findViewById(R.id.imglogoepg);
                    ImageView img2 = (ImageView) findViewById(R.id.imgepg);
                    TextView t1 = (TextView) findViewById(R.id.nr_nome_canal);
                    TextView t2 = (TextView) findViewById(R.id.prog1);
                    TextView t3 = (TextView) findViewById(R.id.prog2);

                    URL url = new URL(server + "/epg/epg_z.php?nome_canal=" + nomeCanal);

                    image[0] = BitmapFactory.decodeStream(url.openConnection().getInputStream()) ;

                    if (image[0] != null) img1.setImageBitmap(image[0]);
                    else
                        img1.setImageResource(R.drawable.icone);

                    // response starts as null, so += puts the text 'null' before the first line: a
                    // body 'A|B|S1|S2' becomes 'nullA|B|S1|S2'. That is why the empty case is
                    // compared with 'null|||' and why 'null' is removed from the first field.
                    String response = null;
                    URL url2 = new URL(server + "/epg/epg_z3_teste.php?nome_canal=" + nomeCanal);
                    HttpURLConnection urlConnection = (HttpURLConnection) url2.openConnection();
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    String s;
                    BufferedReader buffer = new BufferedReader(new InputStreamReader(in));
                    while ((s = buffer.readLine()) != null) {
                        response += s;
                    }
                    urlConnection.disconnect();

                    if (!response.equals("null|||")) {
                        String[] arrayProg = response.split("\\|");
                        t1.setText(nome_Canal);
                        t2.setText(arrayProg[0].replace("null", ""));
                        t3.setText(arrayProg[1]);
                        // split drops trailing empty strings, so 'A|B||' yields two fields and
                        // both synopses read 'Sinopse Indisponível'.
                        if (arrayProg.length == 4) {
                            sinopse1.setText(arrayProg[2]);
                            sinopse2.setText(arrayProg[3]);
                        } else {
                            sinopse1.setText("Sinopse Indisponível");
                            sinopse2.setText("Sinopse Indisponível");
                        }
                    } else {
                        t1.setText(nome_Canal);
                        t2.setText("Programação Indisponível");
                        t3.setText("Programação Indisponível");
                        sinopse1.setText("Sinopse Indisponível");
                        sinopse2.setText("Sinopse Indisponível");
                    }

                    img1.setVisibility(View.VISIBLE);
                    img2.setVisibility(View.VISIBLE);
                    t2.setVisibility(View.VISIBLE);
                    t3.setVisibility(View.VISIBLE);
                    t1.setVisibility(View.VISIBLE);


                    // The synopsis panel stays hidden even though sinopse1 and sinopse2 have just
                    // been filled.
                    imgsinopse.setVisibility(View.INVISIBLE);
                    imglogoepgsinopse.setVisibility(View.INVISIBLE);
                    epgnrnomecanalsinopse.setVisibility(View.INVISIBLE);
                    epgprog1sinopse.setVisibility(View.INVISIBLE);
                    epgprog2sinopse.setVisibility(View.INVISIBLE);
                    sinopse1.setVisibility(View.INVISIBLE);
                    sinopse2.setVisibility(View.INVISIBLE);


                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Opening with MODE_PRIVATE overwrites the file with the single line 'name|url' for the
     * channel being left.
     */
    public void SalvaUltimoCanal(String nomeCanal, String urlCanal) {
        String fileName = "config_ultimo_canal_" + getString(R.string.file_config);
        String content = nomeCanal + "|" + urlCanal;
        FileOutputStream outputStream;
        try {
            outputStream = openFileOutput(fileName, Context.MODE_PRIVATE);
            outputStream.write(content.getBytes());
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns that line; '' when the file is missing, null when it is empty.
     */
    private String LerUltimoCanal() {
        String ultimoCanal = new String();
        try {
            FileInputStream inputStream = openFileInput("config_ultimo_canal_" + getString(R.string.file_config));
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            ultimoCanal = bufferedReader.readLine();
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ultimoCanal;
    }

    public boolean VerificaConexao() {
        ConnectivityManager conectivtyManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        boolean conectado;

        // True only when an active network exists and it reports both available and connected.
        conectado = conectivtyManager.getActiveNetworkInfo() != null && conectivtyManager.getActiveNetworkInfo().isAvailable() && conectivtyManager.getActiveNetworkInfo().isConnected();

        return conectado;
    }

    /**
     * Shows the schedule of the channel picked in the menu as a multi-choice list 60% of the
     * screen wide, with rows already in the agenda checked. An empty result, including a failed
     * fetch, shows a toast instead.
     */
    private void GradeEpg(String nome_canal) {

        try {
            // join makes the UI thread wait for the fetch and makes its write to GradeEpg visible
            // here.
            GetGradeEpg(nome_canal).join();
        } catch(InterruptedException e) {
            e.printStackTrace();
        }

        // pop drops the last element: two rows become one, and the failure value {""} becomes
        // empty, which leads to the toast.
        GradeEpg = ArrayHelper.pop(GradeEpg);

        if (GradeEpg.length > 0) {
            ListAdapter adapter = new ArrayAdapter<String>(this, R.layout.grade_epg, R.id.nome_programa, GradeEpg);

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.GradeEpgTheme);

            boolean[] checkedItems = new boolean[GradeEpg.length];
            String s_agenda = LerAgendaPrograma();


            // A row counts as scheduled when some stored record contains both its text before the
            // first '-' and the text after it, up to any second '-', trimmed; rows must contain a
            // '-'.
            if (!s_agenda.equals("")) {
                String[] as_ag = s_agenda.split("@");
                for (int i=0; i<GradeEpg.length; i++) {
                    for (int j=0; j<as_ag.length; j++) {
                        String[] aux = GradeEpg[i].split("-");
                        if (as_ag[j].contains(aux[0].trim()) && as_ag[j].contains(aux[1].trim())) {
                            checkedItems[i] = true;
                            break;
                        } else {
                            checkedItems[i] = false;
                        }
                    }
                }
            } else {
                for (int i = 0; i < GradeEpg.length; i++) {
                    checkedItems[i] = false;
                }
            }

            // Checking a row appends the record 'hora|canal|programa|url', with time and program
            // text untrimmed, the selected channel name without spaces and its URL. Unchecking
            // looks for that exact record; when none matches, index stays 0 and record 0 is
            // removed.
            builder.setMultiChoiceItems(GradeEpg, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    String[] aux = GradeEpg[which].split("-");
                    String hora = aux[0];
                    String canal = canalSelected.trim().replace(" ", "");
                    String urlCanal = urlCanalSelected;
                    String programa = aux[1];
                    if (isChecked) {
                        // REGRA PARA AGENDAR

                        GravaAgendaPrograma(hora, canal, programa, urlCanal);

                    } else if (!isChecked) {
                        String[] arr_ag = LerAgendaPrograma().split("@");
                        int index=0;
                        for (int i=0; i<arr_ag.length; i++) {
                            if (arr_ag[i].equals(hora + "|" + canal + "|" + programa + "|" + urlCanal)) {
                                index = i;
                                break;
                            }
                        }
                        RetiraProgramaAgenda(index);
                    }
                }
            });

            alertaGrade = builder.create();
            alertaGrade.getListView().setSelector(R.color.item_color_menu);
            alertaGrade.show();
            alertaGrade.getWindow().setGravity(Gravity.RIGHT);

            Rect displayRectangle = new Rect();
            Window window = getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
            // 60% of the visible frame width; 1920 px gives 1152 px.
            alertaGrade.getWindow().setLayout((int) (displayRectangle.width() * 0.6f), alertaGrade.getWindow().getAttributes().height);

            DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent KEvent) {

                    // Left on key release closes the schedule dialog.
                    if (KEvent.getAction() != KeyEvent.ACTION_DOWN) {

                        switch (keyCode) {

                            case KeyEvent.KEYCODE_DPAD_LEFT:
                                if (alertaGrade.isShowing())
                                    alertaGrade.dismiss();
                                break;

                        }
                    }
                    return false;
                }
            };

            alertaGrade.setOnKeyListener(keylistener);

        } else {
            Toast.makeText(getApplicationContext(), "Programação indisponível para este canal!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts and returns a thread that fetches the schedule for the name with spaces removed,
     * strips '<br>' and splits on '@' into GradeEpg; on IOException GradeEpg becomes {""}. The
     * caller must join it before reading GradeEpg.
     */
    private Thread GetGradeEpg(final String nome_canal) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String response = "";
                try {
                    String nomeCanal = nome_canal.trim().replace(" ", "");
                    URL url = new URL(server + "/epg/grade_epg/get_grade_epg.php?nome_canal=" + nomeCanal);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    String s;
                    BufferedReader buffer = new BufferedReader(new InputStreamReader(in));
                    while ((s = buffer.readLine()) != null) {
                        response += s;
                    }
                    urlConnection.disconnect();
                    String response1 = response.replace("<br>","");
                    GradeEpg = response1.split("@");
                } catch (IOException e) {
                    e.printStackTrace();
                    GradeEpg = new String[] {""};
                }
            }
        });
        thread.start();
        return thread;
    }


    /**
     * Rewrites the agenda file as its records, each followed by '@': it reads the current line,
     * adds the new record, empties the file and appends records one by one. With an empty agenda
     * the array starts as one null slot written as 'null', so a first save gives 'null@h|c|p|u@'.
     * That placeholder is why RodaAgendamentoPrograma starts at index 1.
     */
    private void GravaAgendaPrograma(String hora, String canal, String programa, String urlCanal) {
        String fileName = "config_agendamento_" + getString(R.string.file_config);
        String content = hora + "|" + canal + "|" + programa + "|" + urlCanal;

        String agenda = LerAgendaPrograma();
        String[] array_agenda;
        if (!agenda.equals("")) {
            array_agenda = agenda.split("@");
        } else {
            array_agenda = new String[1];
        }
        array_agenda = ArrayHelper.push(array_agenda, content);

        LimpaAgendaPrograma();
        for (int i=0; i<array_agenda.length; i++) {
            FileOutputStream outputStream;
            try {
                outputStream = openFileOutput(fileName, Context.MODE_APPEND);
                outputStream.write((array_agenda[i] + "@").getBytes());
                outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the first line is read, which holds all records, since '@' separates them and no line
     * breaks are written. A missing or empty file gives ''.
     */
    private String LerAgendaPrograma() {
        String agenda = new String();
        try {
            FileInputStream inputStream = openFileInput("config_agendamento_" + getString(R.string.file_config));
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            agenda = bufferedReader.readLine();
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (agenda == null) agenda = "";
        return agenda;
    }

    /**
     * push returns a copy one longer with the item last, and pop a copy without the last element;
     * neither changes its argument. pop on a zero-length array throws NegativeArraySizeException.
     */
    public static class ArrayHelper{

        public static <T> T[] push(T[] arr, T item) {
            T[] tmp = Arrays.copyOf(arr, arr.length + 1);
            tmp[tmp.length - 1] = item;
            return tmp;
        }

        public static <T> T[] pop(T[] arr) {
            T[] tmp = Arrays.copyOf(arr, arr.length - 1);
            return tmp;
        }
    }

    /**
     * MODE_PRIVATE truncates the file and nothing is written, leaving it empty for the MODE_APPEND
     * writes that follow.
     */
    private void LimpaAgendaPrograma() {
        String fileName = "config_agendamento_" + getString(R.string.file_config);
        String content = "";
        FileOutputStream outputStream;
        try {
            outputStream = openFileOutput(fileName, Context.MODE_PRIVATE);
            outputStream.write(content.getBytes());
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes record 'index' by rewriting the rest, each followed by '@'. Index 0 is the 'null'
     * placeholder when GravaAgendaPrograma started the agenda; an index past the end throws
     * IndexOutOfBoundsException.
     */
    private void RetiraProgramaAgenda(int index) {
        String fileName = "config_agendamento_" + getString(R.string.file_config);
        String[] array_agenda = LerAgendaPrograma().split("@");
        List<String> lista_agenda = new ArrayList<String>(Arrays.asList(array_agenda));
        lista_agenda.remove(index);
        LimpaAgendaPrograma();
        for (int i=0; i<lista_agenda.size(); i++) {
            FileOutputStream outputStream;
            try {
                outputStream = openFileOutput(fileName, Context.MODE_APPEND);
                outputStream.write((lista_agenda.get(i) + "@").getBytes());
                outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Called every second. For each record after the placeholder, the text before its first '-'
     * must be a day/month and a time with seconds, separated by a space. The year is inserted to
     * match 'dd/MM/yyyy HH:mm:ss' for now, and an exact match to the second shows a dialog
     * offering to switch. Only the first matching record is offered per tick.
     */
    private void RodaAgendamentoPrograma() {
        Date date = Calendar.getInstance().getTime();
        DateFormat dateFormatAno = new SimpleDateFormat("yyyy");
        String ano = dateFormatAno.format(date);
        DateFormat dateFormatDataAtual = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        String dataAtual = dateFormatDataAtual.format(date);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String agenda = LerAgendaPrograma();


        if (!agenda.equals("")) {

            final String[] array_agenda = agenda.split("@");
            for (int i=1; i<array_agenda.length; i++) {
                // Example: a first field of 'DD/MM hh:mm:ss ' splits into 'DD/MM' and 'hh:mm:ss'
                // and is rebuilt as 'DD/MM/' plus the current year plus ' hh:mm:ss'.
                String[] aux = array_agenda[i].split("-");
                String[] aux2 = aux[0].split(" ");
                aux[0] = aux2[0] + "/" + ano + " " + aux2[1];

                if (aux[0].equals(dataAtual)) {
                    String[] d_canal = array_agenda[i].split("\\|");
                    builder.setMessage("O Programa " + d_canal[2] + " esta agendado para as " + d_canal[0] + " no canal " + d_canal[1] + ". Deseja Assistir?");
                    builder.setTitle(getString(R.string.app_name));
                    final int finalI = i;
                    builder.setPositiveButton("SIM", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Field 1 is the channel name stored without spaces and field 3 the
                            // stream URL; SIM plays them directly without changing canalInicial.
                            String[] dados_canal = array_agenda[finalI].split("\\|");
                            nome_Canal = dados_canal[1];
                            VideoURL = dados_canal[3];
                            rodaStreaming();
                        }
                    });
                    builder.setNegativeButton("NÃO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    return;
                }
            }
        } else {
            return;
        }
    }

    /**
     * Blocking request on the caller's thread, the UI thread when called from onCreate. It sends
     * UsuarioPlayer.senha as the usuario parameter and keeps the whole body, lines joined, as
     * UsuarioPlayer.id_usuario; on failure id_usuario keeps its previous value.
     */
    public void InsereNovaConexao() {
        String resp = "";
        String usuario = UsuarioPlayer.senha;

        try {
            URL url = new URL(server  + "/webtv/novo/controle_acesso/inserir_nova_conexao.php?usuario=" + usuario);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            String s;
            BufferedReader buffer = new BufferedReader(new InputStreamReader(in));
            while ((s = buffer.readLine()) != null) {
                resp += s;
            }
            urlConnection.disconnect();
            UsuarioPlayer.id_usuario = resp;

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Request made every second by the agenda timer on the UI thread. It sends id_usuario from
     * InsereNovaConexao and UsuarioPlayer.senha as both the email and the senha parameters, then
     * reads the body to the end before disconnecting.
     */
    public void AtualizaPulso() {
        String resp = "";
        String usuario = UsuarioPlayer.senha;
        String senha = UsuarioPlayer.senha;

        String id_usuario = UsuarioPlayer.id_usuario;

        try {
            URL url = new URL(server + "/webtv/novo/controle_acesso/drm.php?id_s=" + id_usuario + "&email=" + usuario + "&senha=" + senha);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            String s;
            BufferedReader buffer = new BufferedReader(new InputStreamReader(in));
            while ((s = buffer.readLine()) != null) {
                resp += s;
            }
            urlConnection.disconnect();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Static holder shared across the app: the menu's click handler stores the picked channel name
     * in Canal and increments vezes.
     */
    public static class DoubleClick {
        public static String Canal = "";
        public static long hora = 0;
        public static int vezes = 0;
    }

    /**
     * Static session values: senha goes into the requests of InsereNovaConexao and AtualizaPulso,
     * and id_usuario is set from InsereNovaConexao's reply.
     */
    public static class UsuarioPlayer {
        public static String usuario = "";
        public static String senha = "";
        public static String id_usuario = "";
    }
}
