/*
 * Base list screen that shows one icon and label per row. Subclasses supply the arrays, and
 * MenuAdapter reads them by row position. showPdf is a helper for subclasses: it copies a bundled
 * PDF from the html folder to external storage, then asks the system to open it. A copy failure or
 * a missing viewer is reported in a dialog instead of throwing.
 */
package jp.ralvinor.myschedule.woc2014;

import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * アイコン付きメニュー一覧の基底クラス
 * サブクラスは super.onCreate の前に ICON と text_ を設定する。
 */
public class MenuEnhanceActivity extends ListActivity {

    /** 各行のアイコン */
    protected int[] ICON;
    /** 各行の表示名 */
    protected String[] text_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ICON is indexed by the same position as text_, so it needs at least as many entries.
        setListAdapter(new MenuAdapter(this, text_));
    }

    /**
     * htmlフォルダのPDFを外部ストレージへコピーし、PDFビューアで開く（WebViewActivity と同じ処理）
     * @param fileName PDFファイル名
     */
    protected void showPdf(String fileName) {
        File infile = new File(MyResources.getHtmlPath(), fileName);
        // The folder is named after the run of letters and digits at the end of the package name,
        // for example "app" for x.y.app.
        File outdir = new File(Environment.getExternalStorageDirectory() + "/"
                + Common.extractMatchString("([a-zA-Z0-9]+)$", getPackageName()));
        File outfile = new File(outdir, fileName);
        outdir.mkdirs();
        try {
            // Deleting first means the copy always writes a fresh file.
            if (outfile.exists()) {
                outfile.delete();
            }
            copyFile(infile, outfile);
        } catch (IOException ioe) {
            Common.showDialog(this, getString(R.string.canNotCopyPdfFile), ioe.getMessage());
            // On a copy failure no viewer is started.
            return;
        }

        // コピーしたPDFファイルをアプリで開く
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // A file URI with the PDF MIME type lets any installed PDF viewer take the intent.
        intent.setDataAndType(Uri.parse("file://" + outfile.getPath()), "application/pdf");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Common.showDialog(this, getString(R.string.confirmApplicationTitle),
                    getString(R.string.noInstallPdfApplication));
        }
    }

    private void copyFile(File infile, File outfile) throws IOException {
        InputStream input = null;
        OutputStream output = null;
        try {
            input = new FileInputStream(infile);
            output = new FileOutputStream(outfile);
            byte[] buf = new byte[1024];
            for (;;) {
                int size = input.read(buf);
                // read returns -1 at end of stream, which ends the loop.
                if (size <= 0) break;
                output.write(buf, 0, size);
            }
        } finally {
            if (input != null) input.close();
            if (output != null) output.close();
        }
    }

    /**
     * アイコン＋表示名の行
     */
    class MenuAdapter extends ArrayAdapter<String> {
        private LayoutInflater inflater_;

        MenuAdapter(Context context, String[] texts) {
            // Resource 0 is never used, because getView inflates its own layout.
            super(context, 0, texts);
            inflater_ = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused and only get new icon and text.
            if (convertView == null) {
                convertView = inflater_.inflate(R.layout.list_item_icon_text, null);
            }
            ((ImageView)convertView.findViewById(R.id.icon)).setImageResource(ICON[position]);
            ((TextView)convertView.findViewById(R.id.text)).setText(getItem(position));
            return convertView;
        }
    }
}
