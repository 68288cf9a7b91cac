/*
 * Shows an update prompt with release notes and, on the button tap, downloads the new APK from the
 * intent's URL with a progress bar, then hands the file to the system installer. onCreate reads
 * the extras and derives the target path. onClick swaps the prompt pane for the progress pane and
 * calls update. update builds a one-off Retrofit client whose interceptor reports progress to the
 * same callback that receives the response. The body is copied to a file on a worker thread, and
 * install then runs on the UI thread.
 */
package com.cysavik.wansdk.update;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.orhanobut.logger.Logger;
import com.cysavik.wansdk.network.DownloadService;
import com.cysavik.wansdk.network.FileResponseBody;
import com.cysavik.wansdk.network.RetrofitCallback;
import com.cysavik.wansdk.utils.ResourceUtils;
import com.cysavik.wansdk.view.Toaster;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The extras absolute, url and note are read in onCreate. url must be present, because the file
 * name is cut from it.
 */
public class UpdateActivity extends Activity implements View.OnClickListener{

    LinearLayout newLinearLayout;
    LinearLayout updatingLinearLayout;
    ProgressBar progressBar;
    TextView updateNotesTextView;
    Button updateButton;

    /**
     * Copied from the absolute extra. Any value other than 0 makes the back button do nothing, so
     * the user cannot dismiss the update.
     */
    int absolute;
    File apkFile;
    String url;
    String path;


    /**
     * Evaluated once, when the class loads, under the external storage root.
     */
    private static final String DOWNLOAD_PATH = Environment.getExternalStorageDirectory() + "/yqwb/apps";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceUtils.getLayoutId(this, "wan_activity_update"));

        newLinearLayout = ResourceUtils.findView(this, "newLinearLayout");
        updatingLinearLayout = ResourceUtils.findView(this, "updatingLinearLayout");
        progressBar = ResourceUtils.findView(this,"downloadProgressBar");
        updateNotesTextView = ResourceUtils.findView(this, "updateNotesTextView");
        updateButton = ResourceUtils.findView(this, "updateButton");

        updateButton.setOnClickListener(this);

        Intent intent = getIntent();

        absolute = intent.getIntExtra("absolute", 0);
        url = intent.getStringExtra("url");
        String note = intent.getStringExtra("note");

        updateNotesTextView.setText(note);

        // lastIndexOf keeps the slash, so the name already starts with one. For a url ending in
        // /files/game.apk, fileName is /game.apk and path is DOWNLOAD_PATH plus /game.apk.
        int start = url.lastIndexOf("/");
        String fileName = url.substring(start);

        path = DOWNLOAD_PATH + fileName;
    }

    @Override
    public void onBackPressed() {
        if (absolute == 0)
            finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == updateButton.getId()) {

            // Swapping panes reveals the progress bar that onLoading updates during the download.
            newLinearLayout.setVisibility(View.GONE);

            updatingLinearLayout.setVisibility(View.VISIBLE);

            update();

        }
    }

    private void update() {

        apkFile = new File(path);
        File parentFile = apkFile.getParentFile();

        // If the folder is missing and cannot be created, nothing is downloaded and the progress
        // pane stays on screen.
        if (!parentFile.exists() && !parentFile.mkdirs())
            return;

        RetrofitCallback<ResponseBody> callback = new RetrofitCallback<ResponseBody>() {
            @Override
            public void onSuccess(Call<ResponseBody> call, final Response<ResponseBody> response ) {

                // Reading the body pulls bytes from the network, so the copy runs on a new thread.
                // install is posted back to the UI thread because it starts an activity or shows a
                // toast.
                Thread thread = new Thread(){
                    @Override
                    public void run() {
                        super.run();

                        try {
                            InputStream is = response.body().byteStream();
                            FileOutputStream fos = new FileOutputStream(apkFile);
                            BufferedInputStream bis = new BufferedInputStream(is);

                            // Copies in 1 KB chunks until read returns -1 at the end of the
                            // stream.
                            byte[] buffer = new byte[1024];
                            int len;
                            while ((len = bis.read(buffer)) != -1) {
                                fos.write(buffer, 0, len);
                            }

                            fos.flush();
                            fos.close();
                            bis.close();
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // install runs even when the copy threw. A file the package manager cannot
                        // parse fails the signer check there and ends in the failure toast.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                install();
                            }
                        });
                    }
                };

                thread.start();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

                Toaster.show(UpdateActivity.this,"下载失败");

            }

            @Override
            public void onLoading(long total, long progress) {
                // Converts bytes to a percent: 512 of 2048 bytes gives (512 * 1.0 / 2048) * 100 =
                // 25.
                progressBar.setProgress((int)((progress * 1.0 / total) * 100.0));
            }
        };

        // The same callback goes to the interceptor for progress and to enqueue for the final
        // result.
        DownloadService downloadService = getRetrofitService(callback);

        Call<ResponseBody> call = downloadService.downloadFile(url);
        call.enqueue(callback);

    }



    /**
     * Builds a fresh OkHttp client and Retrofit instance for each download, so the interceptor
     * only ever wraps responses for this one callback.
     */
    private <T> DownloadService getRetrofitService(final RetrofitCallback<T> callback) {

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        // Wrap the response body so download progress is reported to the callback
        clientBuilder.addInterceptor(new Interceptor() {
            public okhttp3.Response intercept(Chain chain) throws IOException {
                okhttp3.Response originalResponse = chain.proceed(chain.request());
                return originalResponse.newBuilder().body(new FileResponseBody<T>(originalResponse.body(), callback)).build();
            }
        });

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://download.example/")
                .client(clientBuilder.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        return retrofit.create(DownloadService.class);
    }


    /**
     * True only when the file parses as a package with at least one signature, has this app's
     * package name, and its set of signatures equals the installed app's set. Comparing sets
     * ignores order. Any other outcome, including the installed package not being found, gives
     * false.
     */
    private boolean hasSameSigner(File file) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null
                    && new HashSet<>(Arrays.asList(installed.signatures))
                            .equals(new HashSet<>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void install(){
        // A file that fails the check is deleted and dropped, which sends control to the failure
        // toast below.
        if (apkFile != null && !hasSameSigner(apkFile)) {
            apkFile.delete();
            apkFile = null;
        }
        if (apkFile != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Uri contentUri = FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", apkFile);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            startActivity(intent);
            Logger.d("FileProvider");
        } else if(apkFile != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            // setFlags replaces all flags. This branch carries only NEW_TASK, while the N branch
            // carries only the read grant.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            Logger.d("not FileProvider");
        } else {
            Toaster.show(this, "安装失败");
        }


    }

    /**
     * Creates the download folder if it is absent and logs whether mkdirs succeeded. update
     * creates the same folder itself before downloading.
     */
    public void createDownloadPath(){
        File file = new File(DOWNLOAD_PATH);
        if (!file.exists())
        {
            boolean bRet=file.mkdirs();
            Logger.i("qqqqq"+bRet);
        }
    }
}
