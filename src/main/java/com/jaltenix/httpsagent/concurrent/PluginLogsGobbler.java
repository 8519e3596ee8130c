/*
 * Copies each line of a process output stream, decoded as UTF-8, into a shared list on its own
 * thread, which starts as soon as the object is constructed. run() keeps calling gobble() until
 * close() clears the volatile flag. Each gobble() reads lines until the stream ends or an I/O
 * error occurs and then returns. Once the stream has ended, run() therefore goes on calling
 * gobble() until close() is called.
 */
package com.jaltenix.httpsagent.concurrent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class PluginLogsGobbler extends Thread {

    private final InputStream mInputStream;
    private volatile boolean mKeepAlive = true;
    private final List<String> mLineList;

    public PluginLogsGobbler(String pNameSuffix, InputStream pInputStream, List<String> pLineList) {
        super("logsgobbler-" + pNameSuffix);
        mInputStream = pInputStream;
        mLineList = pLineList;
        // The thread starts inside the constructor, so the list must be ready before construction
        // and no separate start() call is needed.
        this.start();
    }

    @Override
    public void run() {
        while (mKeepAlive) {
            gobble();
        }
    }

    private void gobble() {
        try {
            InputStreamReader isr = new InputStreamReader(mInputStream,StandardCharsets.UTF_8);
            BufferedReader br = new BufferedReader(isr);
            String line = br.readLine();
            while(line != null){
                mLineList.add(line);
                line = br.readLine();
            }
        }
        catch (IOException e) {
            // Read failures are ignored; run() keeps polling until close()
        }
    }

    public void close() {
        // The flag is volatile so the reading thread sees the change; it takes effect only once
        // the current gobble() call returns.
        mKeepAlive = false;
    }
}
