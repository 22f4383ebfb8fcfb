package quarivia;

public class WindowHelper {
    public void closeWindow(String a0, int a1) {}

}
