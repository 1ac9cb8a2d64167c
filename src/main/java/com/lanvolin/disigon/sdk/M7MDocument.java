/*
 * Splits a two-part MIME message into a signed CMS part and a timestamp part. load reads the
 * boundary parameter and cuts out each part. It skips the headers up to the first blank line and
 * appends the body bytes to p7m or tsr, depending on whether the part mentions pkcs7-mime or
 * timestamp. getTSR returns the timestamp bytes as DER, decoding PEM or Base64 text when needed.
 */
package com.lanvolin.disigon.sdk;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import org.spongycastle.util.encoders.Base64;
import org.spongycastle.util.io.pem.PemReader;

public class M7MDocument {
    /**
     * Both buffers only grow; a second load appends to what an earlier one stored.
     */
    ByteArrayOutputStream p7m = new ByteArrayOutputStream();
    ByteArrayOutputStream tsr = new ByteArrayOutputStream();
    
    
    public M7MDocument()
    {
    }
    
    /**
     * Returns 0 on success and -1 when a marker is missing. A failure in the second part leaves
     * the first part's body already written.
     */
    public int load(byte[] m7m)
    {
        String sm7m = "";
        
        try {
            // ISO-8859-1 maps every byte to one char, so indices found in the string are byte
            // offsets usable on m7m directly.
            sm7m = new String(m7m, "ISO8859-1");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            return -1;
        }
        
        // The 10 skips the word boundary, its equals sign and its opening quote. With
        // boundary="abc", the delimiter built below becomes --abc.
        int begin1 = sm7m.indexOf("boundary=\"",0);
        if (begin1 < 0) return -1;
        int end1 = sm7m.indexOf("\"",begin1 + 10);
        if (end1 == -1) return -1;
        String boundary = "--";
        boundary += sm7m.substring(begin1 + 10, end1);
        
        begin1 = sm7m.indexOf(boundary,end1);
        if (begin1 == -1) return -1;
        begin1 = begin1 + boundary.length();
        // The CRLF before a delimiter belongs to the delimiter (RFC 2046), not to the part's body.
        end1 = sm7m.indexOf("\r\n" + boundary, begin1);
        if (end1 == -1) return -1;
        String firstPart = sm7m.substring(begin1, end1);
        
        // end1 points at the CRLF before the second delimiter, so this search finds that same
        // delimiter.
        int begin2 = sm7m.indexOf(boundary, end1);
        if (begin2 == -1) return -1;
        begin2 += boundary.length();
        int end2 = sm7m.indexOf("\r\n" + boundary, begin2 + boundary.length());
        if (end2 == -1) return -1;
        String secondPart = sm7m.substring(begin2, end2);
        
        String toFind = "\r\n\r\n";
        // Headers end at the first empty line. Adding that offset to begin1 turns the
        // part-relative position into an offset in m7m.
        int begin = firstPart.indexOf(toFind, 0);
        if (begin==-1) return -1;
        begin = begin + toFind.length();
        begin1 += begin;
        // pkcs7-mime is tested first, over headers and body alike; a part matching neither word is
        // dropped.
        if (firstPart.indexOf("pkcs7-mime",0) > -1)
            p7m.write(m7m, begin1, end1 - begin1);
        else if (firstPart.indexOf("timestamp",0) > -1)
            tsr.write(m7m, begin1, end1 - begin1);
        
        begin = secondPart.indexOf(toFind, 0);
        if (begin==-1) return -1;
        begin = begin + toFind.length();
        begin2 += begin;
        if (secondPart.indexOf("pkcs7-mime",0) > -1)
            p7m.write(m7m, begin2, end2 - begin2);
        else if (secondPart.indexOf("timestamp",0) > -1)
            tsr.write(m7m, begin2, end2 - begin2);
        return 0;
    }
    
    public byte[] getP7M()
    {
        return p7m.toByteArray();
    }
    
    /**
     * An empty array when no timestamp part was loaded.
     */
    public byte[] getTSR()
    {
        // Content whose first byte is not 0x30, the DER SEQUENCE tag, is treated as text. A body
        // without a PEM header makes the PemReader step fail, which falls back to Base64.
        byte[] b = tsr.toByteArray();
        // not DER encoded: try PEM first, then plain Base64
        if (b.length > 0 && b[0] != 0x30)
        {
            try {
                PemReader r = new PemReader(new StringReader(new String(b)));
                b = r.readPemObject().getContent();
                r.close();
            } catch (Exception e) {
                b = Base64.decode(b);
            }
        }
        return b;
    }

}
