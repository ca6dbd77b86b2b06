// Stand-in for the platform's thread naming: a Dubbo server thread is renamed as an RPC server thread.
package kd.bos.thread;

public class SetThreadName {

    public static void convertDubboToRpcServer() {
        Thread thread = Thread.currentThread();
        thread.setName(thread.getName().replace("DubboServerHandler", "RpcServer"));
    }
}
