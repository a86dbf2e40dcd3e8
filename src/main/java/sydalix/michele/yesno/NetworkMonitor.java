package sydalix.michele.yesno;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkMonitor {

    /**
     * Listener to handle the results asynchronously
     */
    public interface ConnectionListener
    {
        void onConnectionResult(boolean result);
    }

    /**
     * States for the task
     */
    public final int STATE_IDLE = 10;

    public final int STATE_CHECKING = 20;

    public final int STATE_DONE = 30;

    /**
     * Internal classes
     */
    class ConnectionTask extends AsyncTask<Boolean, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Boolean... params)
        {
            return doCheck(params);
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            publishResult(result);
        }

        private Boolean doCheck(Boolean... params)
        {
            state = STATE_CHECKING;
            return checkConnection();
        }

        private void publishResult(Boolean result)
        {
            connected = result.booleanValue();
            state = STATE_DONE;
            finished = true;
            if (listener != null)
            {
                listener.onConnectionResult(connected);
            }
        }
    }

    /**
     * The context
     */
    private Context context;

    /**
     * The listener to delegate the result
     */
    private ConnectionListener listener;

    /**
     * Last measure state
     */
    private boolean connected;

    private boolean started;

    /**
     * Used as messagges handler
     */
    final Handler handler = new Handler();

    /**
     * Periodically repeats the connection check
     */
    private Runnable pollRunnable = new Runnable() {

        @Override
        public void run() {
            Log.d("HANDLER", "Run " + System.currentTimeMillis());
            startCheck();
            // if disconnected we try again as soon as 2 sec
            if (connected) {
                handler.postDelayed(this, 10000);
            } else {
                handler.postDelayed(this, 2000);
            }
        }

    };

    /**
     * Set to true if the connection finished the polling
     */
    private boolean finished = false;

    /**
     * State of the polling
     */
    private int state = STATE_IDLE;

    /**
     * Constructor
     * @param ctx
     */
    public NetworkMonitor(Context ctx)
    {
        context = ctx;
        connected = false;
        started = false;
    }

    public void setListener(ConnectionListener listener)
    {
        this.listener = listener;
    }

    public boolean startCheck()
    {
        boolean started;
        // Start the task if it is not yet running; the state is set here, before the task's thread
        // runs, so a second call is refused at once
        if (state != STATE_CHECKING)
        {
            state = STATE_CHECKING;
            new ConnectionTask().execute(true);
            started = true;
        } else {
            started = false;
        }

        return started;
    }

    /**
     * Connectivity methods
     */

    /**
     * Check if there is Internet Connection
     */
    private boolean checkConnection()
    {
        return hasNetwork() && (checkRemoteServer() || pingGoogle());
    }

    /**
     * Check if we can reach the remote server
     */
    private boolean checkRemoteServer()
    {
        String url = "http://www.remote-server.example/test/RemoteRecordset.aspx?cmd=conn";
        String result = fetchUrl(url);
        return result.startsWith("OK");
    }

    private String fetchUrl(String url)
    {
        URL urlObj;
        HttpURLConnection urlConnection = null;

        StringBuilder builder = new StringBuilder("");

        try {
            urlObj = new URL(url);
            urlConnection = (HttpURLConnection)urlObj.openConnection();
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);

            BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
            InputStreamReader inReader = new InputStreamReader(in);
            BufferedReader buffIn = new BufferedReader(inReader);

            // Read a line
            String line;
            while((line = buffIn.readLine()) != null) {
                builder.append(line).append("\n");
            }
        } catch (IOException e) {
            builder = new StringBuilder("");
            builder.append("ERR: (IO) " + e.getMessage());
        } catch (Exception e) {
            builder = new StringBuilder("");
            builder.append("ERR: (GEN) " + e.getMessage());
            e.printStackTrace();
        } finally {
            urlConnection.disconnect();
        }

        return builder.toString();
    }

    /**
     * Ping to Google
     * @return true if the ping succeeds
     */
    private boolean pingGoogle()
    {
        boolean ok = false;
        Runtime runtime = Runtime.getRuntime();

        try {
            Process  mIpAddrProcess = runtime.exec("/system/bin/ping -c 1 8.8.8.8");
            int mExitValue = mIpAddrProcess.waitFor();
            ok = mExitValue == 0;
            mIpAddrProcess.destroy();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return ok;
    }

    private boolean hasNetwork()
    {
        boolean connectionEstablished = false;

        ConnectivityManager conn = (ConnectivityManager)context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = conn.getActiveNetworkInfo();
        if (activeNetworkInfo != null) {
            connectionEstablished = activeNetworkInfo.isConnectedOrConnecting();
        }
        return connectionEstablished;
    }
}
