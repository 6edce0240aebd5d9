/*
 * Runs a ping, download and upload test against the nearest server when the button is tapped,
 * showing live readings on a speedometer and three text fields. startSpeedTest starts one
 * ServerFinder and a worker thread that polls it every 100 ms for up to 60 s. Once the search
 * finishes, the worker picks the server closest to the reported coordinates, then drives
 * PingTester, DownloadTester and SpeedTester in turn, starting each only after the previous one
 * reports finished. The worker posts most view updates through runOnUiThread. It re-enables the
 * button when done, or after a timeout or any exception.
 */
package com.talvovan.speedmeter.speedtest4g.Fragments;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.github.anastr.speedviewlib.PointerSpeedometer;
import com.talvovan.speedmeter.speedtest4g.Activity.MainActivity;
import com.talvovan.speedmeter.speedtest4g.R;
import com.talvovan.speedmeter.speedtest4g.ads.AdManager;
import com.talvovan.speedmeter.speedtest4g.speedtest.DownloadTester;
import com.talvovan.speedmeter.speedtest4g.speedtest.PingTester;
import com.talvovan.speedmeter.speedtest4g.speedtest.ServerFinder;
import com.talvovan.speedmeter.speedtest4g.speedtest.SpeedTester;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

public class SpeedTestFragment extends Fragment {


    /**
     * Kept across taps so the server search runs once; cleared on a timeout so the next tap starts
     * a new search.
     */
    private ServerFinder serverFinder;
    private Button startButton;
    private Context context;
    private MainActivity activity;
    private TextView findingText;
    private AdManager adManager;

    // GUI references
    private TextView pingText;
    private TextView downloadText;
    private TextView uploadText;
    private PointerSpeedometer speedometer;
    private Thread testThread;
    /**
     * Server chosen by the worker thread for the current test.
     */
    private String serverUrl;
    private List<String> serverInfo;
    private double serverDistance;


    /**
     * The host must be a MainActivity; the cast fails otherwise.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        activity = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.speedtest_fragment, null);
        context = getActivity();
        activity = (MainActivity) context;
        adManager = new AdManager(activity);


        initViews(view);
        return view;

    }



    /**
     * Configures the speedometer and wires the start button; the button stays disabled until the
     * worker thread re-enables it.
     */
    private void initViews(View v) {
        findingText = (TextView) v.findViewById(R.id.txt_server_find);

        startButton = (Button) v.findViewById(R.id.btnQuickTest);
        speedometer = (PointerSpeedometer) v.findViewById(R.id.speedView);
        speedometer.setWithTremble(false);
        speedometer.setUnit("MBPS");
        speedometer.setUnitUnderSpeedText(false);
        speedometer.setUnitTextSize(28);
        speedometer.setVisibility(View.VISIBLE);
        pingText = (TextView) v.findViewById(R.id.txtPingValue);
        downloadText = (TextView) v.findViewById(R.id.txtDownloadValue);
        uploadText = (TextView) v.findViewById(R.id.txtUploadValue);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the previous run's rates before the new test starts.
                downloadText.setText("00:00");
                uploadText.setText("00:00");
                startButton.setText("Please wait...");
                // Disabling the button keeps a second tap from starting an overlapping worker
                // thread while a test runs.
                startButton.setEnabled(false);
                findingText.setVisibility(View.VISIBLE);
                startBlink(findingText);
                speedometer.setVisibility(View.VISIBLE);
                Answers.getInstance().logCustom(new CustomEvent("SpeedTest Button Clicked"));
                startSpeedTest();
            }
        });
    }


    /**
     * Fades the view from invisible to visible over 400 ms, then reverses, forever, giving a pulse
     * until clearAnimation is called when the download starts.
     */
    private void startBlink(View v) {
        Animation startAnimation = new AlphaAnimation(0, 1);
        startAnimation.setDuration(400);
        startAnimation.setStartOffset(20);
        startAnimation.setRepeatMode(Animation.REVERSE);
        startAnimation.setRepeatCount(Animation.INFINITE);
        v.startAnimation(startAnimation);
    }



    /**
     * Starts the search only once and then a fresh worker thread per tap. The worker either
     * returns after a full test or ends in the catch block, which restores the button.
     */
    private void startSpeedTest() {
        if (serverFinder == null) {
            serverFinder = new ServerFinder();
            serverFinder.start();

        }
        testThread = new Thread(new Runnable() {
            public void run() {
                try {
                    // 60000 ms in 100 ms steps allows up to 600 polls of the server search.
                    int TIMEOUT = 60000;
                    int TIMEOUT_INTERVAL = 100;
                    do {
                        // The inner loop below returns after a full test, so the countdown only
                        // runs while the search is unfinished.
                        if (serverFinder.isFinished()) {
                            HashMap<Integer, String> servers = serverFinder.getServers();
                            HashMap<Integer, List<String>> serversDetails = serverFinder.getServerDetails();
                            double serverLat = serverFinder.getLatitude();
                            double serverLng = serverFinder.getLongitude();


                            // find closest server
                            int closestServer = 0;
                            // Starting bound in metres: only servers closer than this can replace
                            // closestServer.
                            double minDistance = 19349458;
                            double closestDistance = 0.0;
                            for (int id : servers.keySet()) {
                                // The coordinates from ServerFinder's getLatitude and getLongitude
                                // are used as the client's position for every distance.
                                Location clientLocation = new Location("Source");
                                clientLocation.setLatitude(serverLat);
                                clientLocation.setLongitude(serverLng);

                                List<String> details = serversDetails.get(id);
                                Location serverLocation = new Location("Dest");
                                // Server details hold latitude at index 0 and longitude at index
                                // 1; index 6 is used below as the ping host.
                                serverLocation.setLatitude(Double.parseDouble(details.get(0)));
                                serverLocation.setLongitude(Double.parseDouble(details.get(1)));

                                // distanceTo returns metres along the earth's surface.
                                double distance = clientLocation.distanceTo(serverLocation);

                                if (minDistance > distance) {
                                    minDistance = distance;
                                    closestDistance = distance;
                                    closestServer = id;
                                }
                            }

                            serverUrl = servers.get(closestServer);
                            serverInfo = serversDetails.get(closestServer);
                            serverDistance = closestDistance;

                            // test ping, download and upload
                            Boolean isPingDone = false;
                            Boolean isPingStarted = false;
                            Boolean isDownloadDone = false;
                            Boolean isDownloadStarted = false;
                            Boolean isUploadDone = false;
                            Boolean isUploadStarted = false;

                            // Pings the host from details index 6 with ":8080" removed.
                            PingTester pingTester = new PingTester(serverInfo.get(6).replace(":8080", ""), 6);
                            DownloadTester downloadTester = new DownloadTester(serverUrl.replace(serverUrl.split("/")[serverUrl.split("/").length - 1], ""));
                            // The upload phase uses the full server URL.
                            SpeedTester speedTester = new SpeedTester(serverUrl);


                            final DecimalFormat dec = new DecimalFormat("#.##");
                            // Each pass starts due phases, posts readings, checks for completion,
                            // then updates the done flags and sleeps. Because the flags update
                            // last, a phase's final value is shown on the pass after it finishes,
                            // before completion is reported.
                            while (true) {

                                if (!isPingStarted) {

                                    pingTester.start();

                                    isPingStarted = true;
                                    findingText.setVisibility(View.VISIBLE);


                                }

                                // Download starts only after ping finishes, and upload only after
                                // download, so the three never overlap.
                                if (isPingDone && !isDownloadStarted) {

                                    downloadTester.start();


                                    isDownloadStarted = true;
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            findingText.clearAnimation();

                                            findingText.setVisibility(View.GONE);

                                        }
                                    });

                                }
                                if (isDownloadDone && !isUploadStarted) {

                                    speedTester.start();


                                    isUploadStarted = true;

                                    findingText.setVisibility(View.GONE);

                                }
                                // The instant RTT shows while the ping runs and the average shows
                                // afterwards; an average of 0.0 is treated as a failed ping and is
                                // not shown.
                                if (!isPingDone) {
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {

                                            pingText.setVisibility(View.VISIBLE);
                                            pingText.setText(dec.format(pingTester.getInstantRtt()) + " ms");
                                        }
                                    });
                                } else {
                                    if (pingTester.getAvgRtt() == 0.0)
                                        System.out.println("Ping error...");
                                    else
                                        activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                pingText.setVisibility(View.VISIBLE);
                                                pingText.setText(dec.format(pingTester.getAvgRtt()) + " ms");

                                            }
                                        });
                                }


                                // During the download the needle follows the instant rate;
                                // afterwards the final rate replaces the text, and a final rate of
                                // 0.0 is left unshown.
                                if (isPingDone) {
                                    if (!isDownloadDone)
                                        activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                downloadText.setVisibility(View.VISIBLE);
                                                downloadText.setText(dec.format(downloadTester.getInstantDownloadRate()) + " Mbps");
                                                speedometer.speedTo(Float.parseFloat(downloadTester.getInstantDownloadRate() + ""));

                                            }
                                        });
                                    else if (downloadTester.getFinalDownloadRate() == 0.0)
                                        System.out.println("Download error...");
                                    else
                                        activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                downloadText.setVisibility(View.VISIBLE);
                                                downloadText.setText(dec.format(downloadTester.getFinalDownloadRate()) + " Mbps");

                                            }
                                        });

                                }


                                // The upload phase shows like the download: live rate and needle
                                // first, then the final speed unless it is 0.0.
                                if (isDownloadDone) {
                                    if (!isUploadDone)
                                        activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                uploadText.setVisibility(View.VISIBLE);
                                                uploadText.setText(dec.format(speedTester.getCurrentSpeed()) + " Mbps");

                                                speedometer.speedTo(Float.parseFloat(speedTester.getCurrentSpeed() + ""));
                                            }
                                        });
                                    else if (speedTester.getFinalSpeed() == 0.0)
                                        System.out.println("Upload error...");
                                    else
                                        activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                uploadText.setVisibility(View.VISIBLE);
                                                uploadText.setText(dec.format(speedTester.getFinalSpeed()) + " Mbps");

                                            }
                                        });
                                }

                                // showing result
                                if (isPingDone && isDownloadDone && isUploadDone) {


                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            startButton.setText("Test again");
                                            startButton.setEnabled(true);
                                            findingText.setVisibility(View.GONE);
                                            speedometer.speedPercentTo(0);

                                            try {
                                                // Created inside runOnUiThread, so it binds to the
                                                // main looper and the delayed ad call runs on the
                                                // main thread.
                                                Handler myHandler = new Handler();
                                                myHandler.postDelayed(new Runnable() {
                                                    public void run() {
                                                        adManager.maybeShowInterstitial(1);
                                                    }
                                                }, 1000);


                                            } catch (Exception e) {
                                            }

                                        }
                                    });
                                    return;

                                }

                                if (pingTester.isFinished())
                                    isPingDone = true;
                                if (downloadTester.isFinished())
                                    isDownloadDone = true;
                                if (speedTester.isFinished())
                                    isUploadDone = true;
                                // Polls every 300 ms while the ping runs and every 100 ms
                                // otherwise.
                                if (isPingStarted && !isPingDone) {
                                    try {
                                        Thread.sleep(300);
                                    } catch (InterruptedException ignored) {
                                    }
                                } else {
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException ignored) {
                                    }

                                }


                            }
                        }
                        // Counts down only while the server search is unfinished; reaching 0
                        // leaves the loop.
                        TIMEOUT -= TIMEOUT_INTERVAL;
                        try {
                            Thread.sleep(TIMEOUT_INTERVAL);
                        } catch (InterruptedException ignored) {
                        }
                    } while (TIMEOUT > 0);

                    // Dropping the finder makes the next tap start a new search instead of polling
                    // this unfinished one.
                    serverFinder = null;
                    // no server was found in time; the catch below lets the user try again
                    throw new IllegalStateException("Server search timed out");
                } catch (Exception ex) {
                    // Catches any exception from the worker, the timeout included, and restores
                    // the button with "Try again" so the user can retry.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            startButton.setText("Try again");
                            startButton.setEnabled(true);
                            findingText.setVisibility(View.GONE);
                            speedometer.speedPercentTo(0);
                            try {
                                Toast.makeText(context, "Can't find the best server, please try again later.", Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {

                            }
                        }
                    });
                }
            }
        });


        // Each tap starts a new worker; the disabled button prevents a second one while this one
        // runs.
        testThread.start();
    }


}
