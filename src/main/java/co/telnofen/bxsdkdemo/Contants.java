/*
 * Holds two shared static string constants: an app ID and the shop's mobile start URL.
 */
package co.telnofen.bxsdkdemo;

public class Contants {
    public final static String ID="YOUR_APP_ID";
    public final static String url="http://shop.example/mobile/index.php";
}
