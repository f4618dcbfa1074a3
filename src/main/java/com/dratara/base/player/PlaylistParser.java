/*
 * Background task that turns the given URLs into an ordered, duplicate-free list of stream URLs.
 * URLs ending in .m3u, .pls or .asx are downloaded with an HTTP GET using 5 s timeouts and parsed
 * by the matching method; any other URL is passed through unchanged. onPostExecute keeps at most
 * the first five entries and hands them to the callback unless cancel() was called.
 */
package com.dratara.base.player;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class PlaylistParser extends AsyncTask<String, Integer, Set<String>> {

    private static String TAG = "PlaylistParser";

    private String[] urls = null;
    /**
     * This is separate from AsyncTask's own cancellation. It is checked only in onPostExecute, so
     * a download in progress still runs to the end.
     */
    private boolean cancelled = false;
    private IParserCallback callback;

    public interface IParserCallback{
        public void onParsingFinished(Set<String> playlist);
    }

    public PlaylistParser(IParserCallback callback, String... urls){
        this.callback = callback;
        this.urls = urls;
    }

    /**
     * Blank lines and lines starting with '#' or '<' are rejected, e.g. "  #EXTINF" after
     * trimming. The caller still stores the line untrimmed.
     */
    protected boolean isUrl(String line){
        line = line.trim();
        return line.length() > 0 && line.charAt(0) != '#' && line.charAt(0) != '<';
    }

    /**
     * The whole text is read first. If "[reference]" appears anywhere, ref1=/ref2= values are
     * collected; otherwise the first quoted value after each "<ref" is taken.
     */
    private List<String> parseAsxUrls(BufferedReader reader){
        Log.i(TAG, "getAsxUrls()");
        List<String> urls = new ArrayList<>();
        try {
            String line = null;
            String fText = "";
            while((line = reader.readLine()) != null)
            {
                // The lines are joined with their line breaks. The search runs on a lowercased
                // copy, and the URLs are cut from the text as it is.
                fText += line + "\n";
            }
            String lText = fText.toLowerCase(Locale.US);
            int start = 0;
            while(start > -1)
            {
                if(lText.indexOf("[reference]") > -1)
                {
                    // Each pass searches past the previous match and falls back to "ref2=". When
                    // neither is found, refStart becomes -1, which is stored in start and ends the
                    // loop.
                    int refStart = lText.indexOf("ref1=", start + 1);
                    if(refStart < 0)
                        refStart = lText.indexOf("ref2=", ++start);
                    // urlStart points at the '=' sign, so the value is cut from the character
                    // after it up to the line break. With refStart -1 it is 3, so the guard below
                    // has to test refStart too.
                    int urlStart = refStart + 4;
                    // The URL runs to the end of its line.
                    int end = lText.indexOf('\n', urlStart + 1);

                    if(refStart > -1 && urlStart > -1 && end > -1)
                        urls.add(fText.substring(urlStart + 1, end).trim());
                    start = refStart;
                }
                else
                {
                    // Example: with <ref href="X"/>, the text between the first pair of quotes
                    // after "<ref", X, is taken. Once no "<ref" remains, start is -1, nothing is
                    // added and the loop ends.
                    start = lText.indexOf("<ref", ++start);
                    int quoteStart = lText.indexOf('"', start);
                    int end = lText.indexOf('"', quoteStart + 1);

                    if(start > -1 && quoteStart > -1 && end > -1)
                        urls.add(fText.substring(quoteStart + 1, end));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return urls;
    }

    /**
     * Reads at most 100 lines. Lines without "http" yield "" and are skipped.
     */
    private List<String> parsePlsUrls(BufferedReader reader){
        Log.i(TAG, "getPlsUrls()");
        List<String> urls = new ArrayList<>();
        String line;
        int lineCounter = 0;
        final int lineCounterLimit = 100;
        while(lineCounter < lineCounterLimit) {
            try {
                line = reader.readLine();
                if (line != null) {
                    String url = parsePlsLine(line);
                    if (url != null && !url.equals(""))
                        urls.add(url);
                    lineCounter++;
                } else {
                    break;
                }
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }
        }
        return urls;
    }

    private String parsePlsLine(String line){
        Log.i(TAG, "parsePlsLine()");
        if(line == null)
            return null;
        line = line.trim();
        String value = "";
        // Everything from the first "http" onward is kept, so a prefix such as "File1=" is
        // dropped.
        if (line.indexOf("http") >= 0) {
            value = line.substring(line.indexOf("http"));
        }
        return value;
    }

    /**
     * Only the first 100 lines are examined.
     */
    private List<String> parseM3uUrls(BufferedReader reader){
        Log.i(TAG, "getM3uUrls()");
        List<String> urls = new ArrayList<>();
        String line;
        int lineCounter = 0;
        final int lineCounterLimit = 100;
        try {
            while((line = reader.readLine()) != null && lineCounter < lineCounterLimit) {
                if(lineCounter >= lineCounterLimit)
                    break;
                if(lineCounter < lineCounterLimit && isUrl(line))
                    urls.add(line);
                lineCounter++;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return urls;
    }

    /**
     * Only sets the flag; the background work is not interrupted.
     */
    public void cancel(){
        Log.i(TAG, "cancel()");
        cancelled = true;
    }

    @Override
    protected Set<String> doInBackground(String... params) {
        Log.i(TAG, "doInBackground()");

        HttpURLConnection c = null;
        Set<String> playlist = new LinkedHashSet<>();

        // Check urls

        for(int i = 0; i < urls.length; i++){

            // Null entries are skipped.
            if(urls[i] != null){

                // Verify if urls[i] has 'm3u' or 'pls' or 'asx' extension

                if(urls[i].endsWith(".m3u") ||
                   urls[i].endsWith(".pls") ||
                   urls[i].endsWith(".asx")){

                    try {
                        c = (HttpURLConnection) new URL(urls[i]).openConnection();
                        c.setRequestMethod("GET");
                        c.setConnectTimeout(5000);
                        c.setReadTimeout(5000);
                        c.connect();

                        // A response other than 200 adds nothing and raises no error.
                        if(c.getResponseCode() == HttpURLConnection.HTTP_OK){

                            // Parse playlist

                            InputStream is = c.getInputStream();
                            BufferedReader reader = new BufferedReader(new InputStreamReader(is));

                            if(urls[i].endsWith(".m3u")){

                                playlist.addAll(parseM3uUrls(reader));

                            }
                            else
                            if(urls[i].endsWith(".pls")){

                                playlist.addAll(parsePlsUrls(reader));

                            }
                            else
                            if(urls[i].endsWith(".asx")){

                                playlist.addAll(parseAsxUrls(reader));
                            }

                            reader.close();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.w(TAG, "doInBackground() error: "+e.getMessage());
                    }
                    finally {
                        // The connection variable is reused for every URL, and each one is
                        // disconnected here whether or not parsing succeeded.
                        if (c != null) {
                            c.disconnect();
                        }
                    }
                }

                // Add url to playlist

                else{
                    // The LinkedHashSet keeps the first occurrence of each URL, in input order.
                    playlist.add(urls[i]);
                }
            }
        }
        return playlist;
    }

    @Override
    protected void onPostExecute(Set<String> playlist) {
        Log.i(TAG, "onPostExecute()");
        // After cancel() the callback never fires. Otherwise it always fires, with an empty set
        // when nothing was found.
        if(!cancelled){
            Set<String> result = new LinkedHashSet<>();
            if(playlist != null){
                Iterator<String> it = playlist.iterator();
                int counter = 0;
                // Example: if seven URLs were found, only the first five reach the callback.
                while(it.hasNext() && counter < 5){
                    result.add(it.next());
                    counter++;
                }
            }
            callback.onParsingFinished(result);
        }
    }
}
