// Stand-in for the engine library (see README): the setup options the app sets.
package io.nekohasekai.libbox;

public final class SetupOptions {
    private String basePath = "";
    private String workingPath = "";
    private String tempPath = "";
    private boolean fixAndroidStack;
    private long logMaxLines;
    private boolean debug;
    private boolean powerReportEnabled;
    private boolean oomKillerDisabled;

    public SetupOptions() {}

    public String getBasePath() { return basePath; }
    public void setBasePath(String v) { basePath = v; }
    public String getWorkingPath() { return workingPath; }
    public void setWorkingPath(String v) { workingPath = v; }
    public String getTempPath() { return tempPath; }
    public void setTempPath(String v) { tempPath = v; }
    public boolean getFixAndroidStack() { return fixAndroidStack; }
    public void setFixAndroidStack(boolean v) { fixAndroidStack = v; }
    public long getLogMaxLines() { return logMaxLines; }
    public void setLogMaxLines(long v) { logMaxLines = v; }
    public boolean getDebug() { return debug; }
    public void setDebug(boolean v) { debug = v; }
    public boolean getPowerReportEnabled() { return powerReportEnabled; }
    public void setPowerReportEnabled(boolean v) { powerReportEnabled = v; }
    public boolean getOomKillerDisabled() { return oomKillerDisabled; }
    public void setOomKillerDisabled(boolean v) { oomKillerDisabled = v; }
}
