// Stand-in for the platform's resource balancer settings, read from system properties.
package kd.bos.resource.balancer;

public class Configs {

    public static boolean isRpcResourceBalanceEnable() {
        return Boolean.getBoolean("rpc.resource.balance.enable");
    }
}
