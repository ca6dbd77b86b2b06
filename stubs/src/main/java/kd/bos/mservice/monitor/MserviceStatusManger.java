// Stand-in for the platform's instance status manager: keeps this instance's status.
package kd.bos.mservice.monitor;

public class MserviceStatusManger {

    private static final MserviceStatus status = new MserviceStatus();

    public static MserviceStatus getMserviceStatus() {
        return status;
    }
}
