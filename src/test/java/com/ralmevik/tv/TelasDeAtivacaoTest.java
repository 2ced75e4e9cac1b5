/*
 * Tests the screens driven by an activation code stored in the private file config_clicktv: the
 * channel grid and the channel list with logos. Each test writes code 777 first; the list test
 * then switches to 4321 and expects a fourth channel. With no clients, or with the panel stopped,
 * both screens stay empty, and the stopped case shows a toast.
 */
package com.ralmevik.tv;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.sample.activity.SimpleImageActivity;

import java.io.IOException;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TelasDeAtivacaoTest extends TesteComPainel {

    @Before
    public void ativar() throws IOException {
        // JUnit runs the base class's @Before first, so the panel is already running when the code
        // is written.
        ativar("777");
    }

    private static void ativar(String codigo) throws IOException {
        // MODE_PRIVATE replaces the file, so a later call swaps the code rather than appending.
        try (OutputStream arquivo = RuntimeEnvironment.getApplication().openFileOutput("config_clicktv", Context.MODE_PRIVATE)) {
            arquivo.write(codigo.getBytes());
        }
    }

    private static int cor(View celula) {
        // Cells must have a ColorDrawable background, or the cast throws.
        return ((ColorDrawable) celula.getBackground()).getColor();
    }

    @Test
    public void aGradeMostraOsCanaisDoCodigoEDestacaOSelecionado() {
        painel.lento = "get.php";
        GradeCanaisActivity tela = Robolectric.buildActivity(GradeCanaisActivity.class).setup().get();
        GridView grade = tela.findViewById(R.id.gridview);
        // A tenth of a second of looper time lets the loaded channels reach the grid.
        passar(0.1);
        assertEquals(3, grade.getCount());
        assertEquals("Cultura", ((TextView) grade.getChildAt(0)).getText().toString());
        assertEquals("Rádio Livre", ((TextView) grade.getChildAt(2)).getText().toString());
        // Moves the selection from cell 0 to 1. The selected cell and the one left behind must
        // then carry different background colours.
        tecla(grade, KeyEvent.KEYCODE_DPAD_RIGHT);
        passar(0.1);
        assertEquals(1, grade.getSelectedItemPosition());
        assertEquals(0xFFFFFAFA, cor(grade.getChildAt(1)));
        assertEquals(0xFFBEBEBE, cor(grade.getChildAt(0)));
    }

    @Test
    public void aListaMostraOsCanaisComOsLogosEOTituloAValidadeDeCadaCodigo() throws IOException {
        painel.lento = "get.php";
        SimpleImageActivity tela = Robolectric.buildActivity(SimpleImageActivity.class).setup().get();
        ListView lista = tela.findViewById(android.R.id.list);
        Drawable[] logos = new Drawable[3];
        // Polls for up to 10 s until the first two logos are circle-cropped, the third is a plain
        // bitmap and the title shows the code's validity. The lambda also fills logos for the
        // checks after it.
        esperarAte(() -> {
            for (int i = 0; i < 3; i++) {
                logos[i] = ((ImageView) lista.getChildAt(i).findViewById(R.id.image)).getDrawable();
            }
            return logos[0] instanceof CircleBitmapDisplayer.CircleDrawable && logos[1] instanceof CircleBitmapDisplayer.CircleDrawable
                    && logos[2] instanceof BitmapDrawable && tela.getTitle().toString().equals("Válido até 15/01/2028");
        }, 10);
        assertEquals("Esportes", ((TextView) lista.getChildAt(1).findViewById(R.id.text)).getText().toString());
        assertEquals("Rádio Livre", ((TextView) lista.getChildAt(2).findViewById(R.id.text)).getText().toString());
        // Samples pixel (1,1) so the third logo is known to be the expected picture, not just any
        // bitmap.
        assertEquals(0xFFD32F2F, ((BitmapDrawable) logos[2]).getBitmap().getPixel(1, 1));

        ativar("4321");
        ListView outra = Robolectric.buildActivity(SimpleImageActivity.class).setup().get().findViewById(android.R.id.list);
        // With code 4321 the list holds four rows, and the fourth logo is also circle-cropped.
        esperarAte(() -> outra.getChildCount() == 4
                && ((ImageView) outra.getChildAt(3).findViewById(R.id.image)).getDrawable() instanceof CircleBitmapDisplayer.CircleDrawable, 10);
        assertEquals("104 - Filmes", ((TextView) outra.getChildAt(3).findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void semListaAsTelasFicamVaziasEAvisam() {
        // With no clients, the list screen loads nothing.
        painel.clientes.clear();
        SimpleImageActivity lista = Robolectric.buildActivity(SimpleImageActivity.class).setup().get();
        assertEquals(0, ((ListView) lista.findViewById(android.R.id.list)).getCount());
        // With the panel stopped, the grid stays empty too and shows the toast.
        painel.parar();
        GradeCanaisActivity grade = Robolectric.buildActivity(GradeCanaisActivity.class).setup().get();
        assertEquals(0, ((GridView) grade.findViewById(R.id.gridview)).getCount());
        assertEquals("Lista de canais indisponível!", ShadowToast.getTextOfLatestToast());
    }
}
