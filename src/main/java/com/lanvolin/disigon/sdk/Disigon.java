/*
 * Holds the public version string and, through setLicense, a licensee and product key in static
 * fields visible to this package.
 */
package com.lanvolin.disigon.sdk;

public class Disigon {
    
    public static String VERSION="1.0.5";    
    
    static String licensee;
    static String productKey;
    
    private Disigon() {
    }
    
    public static void setLicense(String licensee,String productKey) {
        Disigon.licensee = licensee;
        Disigon.productKey = productKey;
    }
}
