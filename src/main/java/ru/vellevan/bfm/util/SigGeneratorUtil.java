/*
 * Builds the signature string from the params and hashes it. Example: method m with
 * {"b":[1,2],"a":"x","Sig":"s"} gives "m:a=x&b=1,2" before hashing. Values that are not arrays,
 * nested objects included, go in as their String.valueOf text.
 */
package ru.vellevan.bfm.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request signature: lowercase hex MD5 of "method:key=value&..." over the params but "Sig", keys
 * in String order, arrays as their values joined by ",".
 */
public class SigGeneratorUtil {

    public static String getSig(String method, JSONObject params) {
        List<String> keys = new ArrayList<String>();
        Iterator<String> it = params.keys();
        while (it.hasNext()) {
            String key = it.next();
            if (!"Sig".equals(key)) {
                keys.add(key);
            }
        }
        // Natural String order is case-sensitive, so "Z" sorts before "a".
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder(method).append(':');
        for (int i = 0; i < keys.size(); i++) {
            if (i > 0) {
                sb.append('&');
            }
            // opt never misses here, since each key came from the object itself; a JSON null
            // appears as "null".
            sb.append(keys.get(i)).append('=').append(text(params.opt(keys.get(i))));
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"));
            // Zero-padded to 32 lowercase hex digits, so digests with leading zero bytes keep
            // their length.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String text(Object value) {
        if (!(value instanceof JSONArray)) {
            return String.valueOf(value);
        }
        JSONArray array = (JSONArray) value;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(array.opt(i));
        }
        return sb.toString();
    }
}
