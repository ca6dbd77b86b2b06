// Stand-in for the platform's ZooKeeper settings: splits an address like host:port/root into the
// address and a root path that ends in '/'.
package kd.bos.zk;

public class ZKFactory {

    public static String getZkAddress(String url) {
        int i = url.indexOf('/');
        return i < 0 ? url : url.substring(0, i);
    }

    public static String getZkRootPath(String url) {
        int i = url.indexOf('/');
        String root = i < 0 ? "/" : url.substring(i);
        return root.endsWith("/") ? root : root + "/";
    }
}
