/*
 * Holds one network device's scan results as plain public mutable fields, with no constructor,
 * checks or encapsulation. Device details, vulnerability results and UI scan-state flags all sit
 * on the same object. equals and hashCode cover every field, including the UI flags, so toggling
 * isScanning on an instance used as a HashMap key or HashSet member leaves it in the wrong bucket.
 * toString omits isScanning and isScanningAnimation, so two unequal instances can print
 * identically.
 */
package com.pelsavio.homenetworksecurity.data;

public class DeviceInfo {
    // 3rdparty deps check
    public String ip;
    public String portInfos;

    public String vulnerability_infors;
    public boolean vulnerabilities_found;
    /**
     * Compared with Double.compare in equals, so NaN equals NaN while 0.0 and -0.0 differ,
     * matching hashCode's bit-based folding.
     */
    public double scan_time;

    public int category;
    public int deviceClass;
    public int deviceFlag;

    public String vendor;
    public String model;
    public String hostName;
    public String friendlyName;
    public String macAddr;

    // UI deps
    public boolean isScanned;
    public boolean isScanning;
    public boolean isScanningAnimation;


    /**
     * The boolean isScanned is printed inside quotes like the strings, while the other booleans
     * are not.
     */
    @Override
    public String toString() {
        return "DeviceInfo{" +
                "ip='" + ip + '\'' +
                ", portInfos='" + portInfos + '\'' +
                ", vulnerability_infors='" + vulnerability_infors + '\'' +
                ", vulnerabilities_found=" + vulnerabilities_found +
                ", scan_time=" + scan_time +
                ", category=" + category +
                ", deviceClass=" + deviceClass +
                ", deviceFlag=" + deviceFlag +
                ", vendor='" + vendor + '\'' +
                ", model='" + model + '\'' +
                ", hostName='" + hostName + '\'' +
                ", friendlyName='" + friendlyName + '\'' +
                ", macAddr='" + macAddr + '\'' +
                ", isScanned='" + isScanned + '\'' +
                '}';
    }

    /**
     * The fields are compared cheapest first, primitives before strings. Each string test treats
     * two nulls as equal and null against non-null as unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof also rejects null, because null instanceof DeviceInfo is false.
        if (!(o instanceof DeviceInfo)) return false;

        DeviceInfo that = (DeviceInfo) o;

        if (vulnerabilities_found != that.vulnerabilities_found) return false;
        if (Double.compare(that.scan_time, scan_time) != 0) return false;
        if (category != that.category) return false;
        if (deviceClass != that.deviceClass) return false;
        if (deviceFlag != that.deviceFlag) return false;
        if (isScanned != that.isScanned) return false;
        if (isScanning != that.isScanning) return false;
        if (isScanningAnimation != that.isScanningAnimation) return false;
        if (ip != null ? !ip.equals(that.ip) : that.ip != null) return false;
        if (portInfos != null ? !portInfos.equals(that.portInfos) : that.portInfos != null)
            return false;
        if (vulnerability_infors != null ? !vulnerability_infors.equals(that.vulnerability_infors) : that.vulnerability_infors != null)
            return false;
        if (vendor != null ? !vendor.equals(that.vendor) : that.vendor != null) return false;
        if (model != null ? !model.equals(that.model) : that.model != null) return false;
        if (hostName != null ? !hostName.equals(that.hostName) : that.hostName != null)
            return false;
        if (friendlyName != null ? !friendlyName.equals(that.friendlyName) : that.friendlyName != null)
            return false;
        return macAddr != null ? macAddr.equals(that.macAddr) : that.macAddr == null;

    }

    /**
     * Folds the same fields as equals in the same order, using the 31 * result + field pattern.
     * Integer overflow wraps silently, which is acceptable for hashing.
     */
    @Override
    public int hashCode() {
        int result;
        long temp;
        result = ip != null ? ip.hashCode() : 0;
        result = 31 * result + (portInfos != null ? portInfos.hashCode() : 0);
        result = 31 * result + (vulnerability_infors != null ? vulnerability_infors.hashCode() : 0);
        result = 31 * result + (vulnerabilities_found ? 1 : 0);
        // The 64 bits of the double are folded into an int by XOR-ing the high and low halves. For
        // 0.0 the bits are 0 and add 0, but for -0.0 the bits are 0x8000000000000000, which folds
        // to 0x80000000 (Integer.MIN_VALUE).
        temp = Double.doubleToLongBits(scan_time);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + category;
        result = 31 * result + deviceClass;
        result = 31 * result + deviceFlag;
        result = 31 * result + (vendor != null ? vendor.hashCode() : 0);
        result = 31 * result + (model != null ? model.hashCode() : 0);
        result = 31 * result + (hostName != null ? hostName.hashCode() : 0);
        result = 31 * result + (friendlyName != null ? friendlyName.hashCode() : 0);
        result = 31 * result + (macAddr != null ? macAddr.hashCode() : 0);
        result = 31 * result + (isScanned ? 1 : 0);
        result = 31 * result + (isScanning ? 1 : 0);
        result = 31 * result + (isScanningAnimation ? 1 : 0);
        return result;
    }
}
