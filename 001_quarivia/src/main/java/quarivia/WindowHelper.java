package quarivia;

public class WindowHelper {
    // GEN-BEGIN WindowHelper
    public void closeWindow(String a0, int a1) {}
    // GEN-END WindowHelper

}
