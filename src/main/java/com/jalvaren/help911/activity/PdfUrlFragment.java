/*
 * Downloads a PDF from the URL stored in the fragment arguments and renders it in a PDFView.
 * onViewCreated shows the progress bar and starts LoadFile. LoadFile fetches the bytes off the
 * main thread and wraps either the bytes or the exception in a LoadFileResult. Back on the main
 * thread, the bytes go to the viewer. When the document loads, the progress bar is hidden and a
 * hosting FileOpenListener gets onLoaded. On a download or render failure, a toast is shown and
 * the listener gets onFileOpenError.
 */
package com.jalvaren.help911.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.jalvaren.help911.FileOpenListener;
import com.jalvaren.help911.Help911Application;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.util.IOUtils;
import com.jalvaren.help911.util.Utils;
import com.jalvaren.help911.util.http.HttpResponse;
import com.jalvaren.help911.util.http.HttpUtil;
import com.github.barteksc.pdfviewer.PDFView;

import java.io.InputStream;

public class PdfUrlFragment extends Fragment {
    private ProgressBar progressBar;

    /**
     * The URL is stored under the "url" key, and onViewCreated reads it back under that same key,
     * so both must match.
     */
    public static PdfUrlFragment newInstance(String url) {
        PdfUrlFragment fragment = new PdfUrlFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.pdf_fragment, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewGroup v = (ViewGroup) view;

        PDFView pdfView = (PDFView) v.findViewById(R.id.pdfView);

        // This is the only place progressBar is assigned, so hideProgress relies on this view
        // having been created first.
        progressBar = (ProgressBar) v.findViewById(R.id.themed_progressbar);
        progressBar.setVisibility(View.VISIBLE);
        // LoadFile is an inner class, so from onPostExecute it can call isAdded, getActivity and
        // hideProgress on this fragment.
        new LoadFile(pdfView).execute(getArguments().getString("url"));

    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Only one of the two fields is set, depending on which constructor ran, and onPostExecute
     * tells the outcome by whether exception is null.
     */
    private static class LoadFileResult {
        private byte[] bytes;
        private Exception exception;

        public LoadFileResult(byte[] bytes) {
            this.bytes = bytes;
        }

        public LoadFileResult(Exception exception) {
            this.exception = exception;
        }
    }

    private class LoadFile extends AsyncTask<String, Void, LoadFileResult>{
        private PDFView pdfView;

        public LoadFile(PDFView pdfView) {
            this.pdfView = pdfView;
        }

        @Override
        protected LoadFileResult doInBackground(String ... url) {
            InputStream stream = null;
            try {
                String responseUrl = url[0];
                HttpResponse response = HttpUtil.doGet(responseUrl, null, Help911Application.getInstance());
                if(response.getStatusCode() < 200 || response.getStatusCode() >= 300) {
                    throw new Exception("Failed to load pdf from url " + responseUrl + ", status code: " + response.getStatusCode());
                }
                stream = response.getResponseStream();
                return new LoadFileResult(IOUtils.toByteArray(stream));
            } catch (Exception e) {
                return new LoadFileResult(e);
            } finally {
                IOUtils.closeQuietly(stream);
            }
        }

        @Override
        protected void onPostExecute(LoadFileResult loadFileResult) {
            super.onPostExecute(loadFileResult);
            // Skips all UI work if the fragment was removed or detached while the download was
            // running.
            if (!isAdded()) {
                return;
            }
            // The bytes arrived but may still fail to parse, so onError covers rendering failures
            // separately. The progress bar is hidden only in onLoad, so after an error it stays
            // visible.
            if (loadFileResult.exception == null) {
                pdfView.fromBytes(loadFileResult.bytes).onError(t -> {
                    Utils.showToastAtCenter(PdfUrlFragment.this.getContext(), R.string.failed_to_load_pdf);
                    FragmentActivity activity = getActivity();
                    if (activity instanceof FileOpenListener) {
                        ((FileOpenListener)activity).onFileOpenError();
                    }
                }).onLoad(s -> {
                    FragmentActivity activity = getActivity();
                    hideProgress();
                    if (activity instanceof FileOpenListener) {
                        ((FileOpenListener)activity).onLoaded();
                    }
                }).load();
            } else {
                // This branch handles download-side failures: bad status codes, I/O errors and
                // anything else thrown in doInBackground.
                Utils.showToastAtCenter(PdfUrlFragment.this.getContext(), R.string.failed_to_load_pdf);
                FragmentActivity activity = getActivity();
                if (activity instanceof FileOpenListener) {
                    ((FileOpenListener)activity).onFileOpenError();
                }
            }
        }
    }
}
