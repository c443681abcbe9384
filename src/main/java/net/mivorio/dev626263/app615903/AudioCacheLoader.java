/*
 * Loads one cache file per request on WorkerService's worker thread. The file is parsed by
 * AudioCacheMap.read, the map is registered under the file's name, and the outcome is broadcast
 * with the request's extras.
 */
package net.mivorio.dev626263.app615903;

import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's cache file FILENAME into a new AudioCacheMap and registers it under that name.
 * Answers LOADED, FILE_NOT_FOUND, ERROR or CANCELLED with the request's extras.
 */
public class AudioCacheLoader extends WorkerService {

    @Override
    void handle(Intent request) {
        String filename = request.getStringExtra(AudioCacheService.FILENAME);
        String result;
        if (stopped) {
            result = "CANCELLED";
        }
        else {
            try (InputStream in = openFileInput(filename)) {
                // registerMap runs only after a full parse, so a truncated or malformed file
                // registers nothing.
                AudioCacheService.registerMap(filename, AudioCacheMap.read(in));
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        send(result, request);
    }
}
