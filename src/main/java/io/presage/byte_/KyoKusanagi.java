/*
 * Exposes one ad's data and callbacks to JavaScript running in a WebView, through methods marked
 * @JavascriptInterface that all read from or forward to the NewAd given at construction. Most
 * getters return plain strings taken from the ad, and get serialises an overridden Parameter with
 * Gson. getUrl reads a file or remote address on a new thread, waits a bounded time and wraps the
 * outcome in a JSON string with status and value. sendVideoTrack builds a JSON body of the event
 * and the ad's identifiers and passes it on through chained ChangKoehan calls.
 */
package io.presage.byte_;

import android.webkit.JavascriptInterface;

import b.m;
import b.z;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.presage.ads.NewAd;
import io.presage.char_.ChangKoehan;
import io.presage.model.Parameter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class KyoKusanagi
{
    /**
     * The ad that every bridge method reads from or forwards to; it is assigned only in the
     * constructor.
     */
    private NewAd ad;

    public KyoKusanagi(NewAd ad)
    {
        this.ad = ad;
    }

    @JavascriptInterface
    public void execute(String action)
    {
        ad.onExecuteAction(action);
    }

    @JavascriptInterface
    public String get(String key)
    {
        Parameter param = ad.getOverridedParameter(key);
        Gson gson = new Gson();
        // Gson writes a null Parameter as the text null, so a key with no override still gives
        // JavaScript a string.
        return gson.toJson(param);
    }

    @JavascriptInterface
    public String getAdvertiserId()
    {
        return ad.getAdvertiser().getId();
    }

    @JavascriptInterface
    public String getAdvertiserName()
    {
        return ad.getAdvertiser().getName();
    }

    @JavascriptInterface
    public String getCampaignId()
    {
        return ad.getCampaignId();
    }

    @JavascriptInterface
    public String getClientTrackerPattern()
    {
        return ad.getClientTrackerPattern();
    }

    @JavascriptInterface
    public String getId()
    {
        return ad.getId();
    }

    @JavascriptInterface
    public String getLinkUrl()
    {
        return ad.getLinkUrl();
    }

    @JavascriptInterface
    public String getUrl(String url, long timeout)
    {
        FutureTask<String> future;
        String xml;
        JsonObject object = new JsonObject();
        // UrlFetchTask runs as a Callable, so the FutureTask carries either its string or the
        // exception it threw back to get below.
        future = new FutureTask<String>(new UrlFetchTask(url));
        new Thread(future).start();

        try
        {
            // The bridge call blocks for at most timeout milliseconds; with 3000, a fetch still
            // running after three seconds ends in TimeoutException and status error. A malformed
            // address makes fetch return null, and addProperty stores that as JSON null, giving
            // status ok with value null.
            xml = future.get(timeout, TimeUnit.MILLISECONDS);
            object.addProperty("status", "ok");
            object.addProperty("value", xml);
        } catch (InterruptedException e) {
            object.addProperty("status", "error");
            object.addProperty("value", e.toString());
            e.printStackTrace();
        } catch (ExecutionException e) {
            object.addProperty("status", "error");
            object.addProperty("value", e.toString());
            e.printStackTrace();
        } catch (TimeoutException e) {
            object.addProperty("status", "error");
            object.addProperty("value", e.toString());
            e.printStackTrace();
        }
        return object.toString();
    }

    private static class UrlFetchTask implements Callable<String> {
        private String address;

        public UrlFetchTask(String address)
        {
            this.address = address;
        }

        public String fetch() throws Exception
        {
            StringBuilder xml = new StringBuilder();
            BufferedReader bufferedReader = null;
            URL uri;
            try
            {
                uri = new URL(address);
                // Only the file protocol is read from disk; every other protocol goes through
                // ChangKoehan.
                if (uri.getProtocol().equals("file")) {
                    // Only files inside the cache folder (java.io.tmpdir, the app's cache directory
                    // on Android) are read.
                    File file = new File(uri.getPath()).getCanonicalFile();
                    // Both paths are made canonical first, so ".." segments and symbolic links are
                    // resolved before comparing, and Path.startsWith matches whole name elements,
                    // so a sibling folder whose name merely begins with the cache folder's name
                    // does not pass.
                    if (!file.toPath().startsWith(new File(System.getProperty("java.io.tmpdir")).getCanonicalFile().toPath()))
                        throw new FileNotFoundException(address + " is outside the cache folder");
                    bufferedReader = new BufferedReader(new FileReader(file));
                    String line;
                    while ((line = bufferedReader.readLine()) != null)
                    {
                        // readLine drops line terminators, so each line gets a single "\n"; the
                        // text always ends with a newline and CRLF endings become LF.
                        xml.append(line).append("\n");
                    }
                } else {
                    z request = new z.a()
                            .a("Content-Type", "text/xml")
                            .a();
                    // The stream read below is taken from f().c() on the object returned here.
                    m response = ChangKoehan.a().k().a(address, request, 0, "");
                    bufferedReader = new BufferedReader(new InputStreamReader(response.f().c()));
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        xml.append(line).append("\n");
                    }
                }
            } catch (MalformedURLException e) {
                // An invalid address yields no content at all
                return null;
            } catch (Exception e) {
                // A read error is reported to the caller as an error
                throw e;
            } finally {
                // The reader is closed on every path, including the null return, and a failure
                // while closing is ignored so it cannot replace the result or the exception
                // already leaving.
                if (bufferedReader != null)
                {
                    try
                    {
                        bufferedReader.close();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
            return xml.toString();
        }

        @Override
        public String call() throws Exception
        {
            return fetch();
        }
    }

    @JavascriptInterface
    public void onFormatError(String format, String type)
    {
        ad.onFormatError(format, type);
    }

    @JavascriptInterface
    public void onFormatEvent(String event)
    {
        ad.onFormatEvent(event);
    }

    @JavascriptInterface
    public String sendVideoTrack(String event)
    {
        JsonObject object = new JsonObject();
        JSONObject body = new JSONObject();
        // The body is nested under "content" in the object obtained here, and that whole object is
        // what gets sent.
        JSONObject payload = ChangKoehan.a().k().b().a();
        try
        {
            body.put("event", event);
            body.put("campaign_id", ad.getCampaignId());
            body.put("advert_id", ad.getId());
            body.put("advertiser_id", ad.getAdvertiser().getId());
            payload.put("content", body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        z header = ChangKoehan.a().k().b().b();
        ChangKoehan.a().k().a(ChangKoehan.a().n());
        ChangKoehan.a().k().a(ChangKoehan.a().k().d("videotracking"), header, 1, payload.toString(),
                null, null);
        // The reply is always status ok with an empty value; it does not reflect whether the
        // tracking send succeeded.
        object.addProperty("status", "ok");
        object.addProperty("value", "");
        return object.toString();
    }
}
