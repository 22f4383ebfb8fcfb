/*
 * Runs one background job per thread for a PhoneCore owner. A constructor stores the task code and
 * its arguments in fields and starts the thread at once; the owner-only constructor is the
 * exception. run() then dispatches on the code to the core's DNS, HTTP, licensing, SIP stack,
 * audio, file and ffmpeg/ffplay routines. Results come back through the result and answer fields,
 * through core fields and through notifications, and a caller can block in waitForCompletion or
 * waitWithTimeout until cleanup() signals doneMonitor. Video start tasks spawn more instances to
 * drain process output, those readers spawn stop tasks when a stream ends, and each stop task
 * spawns a delayed backup stop. Threads coordinate mostly through shared core fields and
 * per-process state numbers, where 4 marks a running process, 2 a failed start and 0 a finished
 * stop, rather than through locks.
 */
package quarivia;

import java.applet.AudioClip;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

/**
 * Each instance runs one task, chosen by taskType, once; Thread cannot be restarted, so a new task
 * always needs a new instance. Arguments, results and control flags are plain instance fields
 * shared with the creating thread.
 */
public class AsyncTaskThread extends Thread
{       
    /**
     * Task codes stored in taskType and matched by run() and nameOf(). The numbers are only
     * identifiers and carry no order or priority. Values 47 and 48 are not assigned here, and
     * nameOf reports such gaps, like any other unmatched value, as unknown.
     */
    public static final int NONE = 1;
    public static final int CHECK_LICENSE = 2;
    public static final int CHECK_GEO = 3;
    public static final int HTTP_REQ = 4;
    public static final int API_REQ = 5;
    public static final int USER_LICENSE_KEY_INPUT = 6;          
    public static final int DNS_LOOKUP_SRV = 7;
    public static final int DNS_LOOKUP_A = 8;
    public static final int COMMON_INIT2 = 9;
    public static final int API_STOP = 10;
    public static final int API_FULL_STOP = 11;
    public static final int API_EXIT = 12;
    public static final int API_EXIT_EX = 13;
    public static final int LOCAL_IP_FROM_GOOGLE = 14;
    public static final int AUDIO_CLOSE_PLAYER = 15;
    public static final int AUDIO_CLOSE_RECORDER = 16;
    public static final int START_MEDIA = 17;
    public static final int PLAY_RINGTONE = 18;
    public static final int GET_AUDIO_CFG = 19;
    public static final int REFRESH_MIXERS = 20;
    public static final int LCC_ERR_DISPLAY = 21;
    public static final int WPAPI_TCP_SERVER = 22;
    public static final int WPAPI_TLS_SERVER = 23;
    public static final int WPAPI_TCP_CLIENT = 24; 
    public static final int WPAPI_TCP_UDP = 25;
    public static final int WPAPI_SRV_TCP_CLIENT = 26;
    public static final int TLS_CERT_DOWNLOAD = 27;
    public static final int ASK_FOR_WHITELIST = 28;
    public static final int WRITE_TEXT_FILE = 29;
    public static final int WRITE_BINARY_FILE = 30;   
    public static final int START_FFMPEG = 31;
    public static final int START_FFPLAY = 32;
    public static final int STOP_FFMPEG = 33;
    public static final int STOP_FFMPEG2 = 34;
    public static final int STOP_FFPLAY = 35;
    public static final int STOP_FFPLAY2 = 36;
    public static final int FFMPEG_STDOUT = 37;
    public static final int FFMPEG_STDERR = 38;
    public static final int FFPLAY_STDOUT = 39;
    public static final int FFPLAY_STDERR = 40;
    public static final int GET_VIDEO_DEVICES = 41;
    public static final int CHECK_FFMPEG_BIN = 42;
    public static final int TEST = 43;
    public static final int MAIN_LOGIC_PREINIT = 44;
    public static final int DNSLOOKUP_G = 45;
    public static final int DELAYED_STARTUP_TASKS = 46;
    public static final int GET_MIXER_INFO = 49;
    public static final int STOP_BUFFERED_READER = 50;
    public static final int PROCESS_DESTROY = 51;
    public static final int PROCESS_DESTROY2 = 52;
    public static final int CHECK_FFMPEG_BIN_X = 53;   
    public static final int STOP_AUDIO_CLIP = 54;
    public static final int HTTP_REQ_SCURL = 55;     
              
    /**
     * The owner whose fields and methods nearly every task uses. The SIP stop and exit tasks set
     * it to null after their work, so the completion log in run() is skipped for them and later
     * null checks on core take the short path.
     */
    PhoneCore core = null;
    /**
     * Set by cancel() and by cleanup(). It is volatile because sleepUnlessStopped, waitWithTimeout
     * and the reader loops poll it on one thread while another thread sets it; without volatile
     * those loops might never see the change.
     */
    volatile boolean stopped = false;    
    /**
     * True from the start of run() until cleanup(). It is not volatile, so another thread reading
     * it may see a stale value; isDone() relies on stopped and isAlive() instead.
     */
    boolean running = false;
    int taskType = NONE;
    /**
     * Task-specific outcome. It holds startMedia's return for START_MEDIA, the values from
     * getAudioConfig and getMixerInfo, 1 when REFRESH_MIXERS got a non-empty list, and for
     * DELAYED_STARTUP_TASKS 1 after the initial wait or 2 once a crash log was reported. Any other
     * task leaves it at 0.
     */
    int result = 0;
    /**
     * Text result of the HTTP, API and DNS tasks. When a call returns nothing it holds a
     * placeholder instead: an error text for HTTP, noneexists for API and "-" for DNS. API answers
     * are cut to 100 characters before being stored here.
     */
    String answer = "";
    /**
     * Boolean argument that no constructor sets. PLAY_RINGTONE reads it as start (true) or stop
     * (false). The two audio close tasks and WRITE_TEXT_FILE pass it on unchanged to the method
     * they call.
     */
    boolean flag = false;
    /**
     * Integer arguments whose meaning depends on the task. param1 is the call line for the video
     * tasks, a delay in milliseconds for COMMON_INIT2 and the watchdog marker 5 for
     * STOP_AUDIO_CLIP. param2 is the play type for the ffplay tasks: 5 preview, 6 stream, anything
     * else remote.
     */
    int param1 = 0;
    int param2 = 0;
    /**
     * String arguments. They carry host names and options for the DNS tasks, request text for HTTP
     * and API, file content and name for WRITE_TEXT_FILE, and a process name for PROCESS_DESTROY2.
     * The empty default keeps length() and equals() calls safe when a constructor does not set
     * them.
     */
    String param1Str = "";
    String param2Str = "";
    /**
     * Object argument whose type is fixed by the task: Ringer, ChannelListener, Endpoint, Socket,
     * SipStackHandle, BufferedReader, Process or AudioClip. Each task that consumes it sets it
     * back to null, so this thread no longer holds the object once the task has taken it.
     */
    Object payload = null;
    /**
     * Stays null until a caller of waitWithTimeout creates it. cleanup() calls notifyAll on it
     * only when it exists, so a task that nobody waits on skips the notify entirely.
     */
    Object doneMonitor = null;
    /**
     * Bytes written by WRITE_BINARY_FILE. Like flag, no constructor sets it, so it has to be
     * assigned on an unstarted instance before start() is called.
     */
    byte[] buffer = null;
    
    /**
     * Static, so all ringtone tasks share it. It is 1 while a start call is in progress, 0 once a
     * stop has been requested and -1 when no start is pending. Through this value a start task
     * notices that a stop arrived while its own start call was still running.
     */
    static int ringState = -1;

    /**
     * Passes -1 so that nameOf falls back to this instance's own taskType.
     */
    String getTaskName(){
        return nameOf(-1);
    }

    /**
     * Maps a task code to the name used in logs and in the begin*Work labels. A negative argument
     * selects this task's own code. Codes with no case, such as 47, return MATASK_UNKNOWN_
     * followed by the number as PhoneCore.intToStr formats it, so an unexpected code still shows
     * up in logs and is not lost.
     */
    String nameOf(int tasktypein)
    {
        int tasktype_ = tasktypein;
        
        if (tasktype_ < 0)
        {
            tasktype_ = taskType; //use own task type
        }             
        
        switch (tasktype_)
        {
            case NONE:
            {
                return "MATASK_NONE";
            }        
            case CHECK_LICENSE:
            {
                return "MATASK_CHECKLICENSE";
            }
            case CHECK_GEO:
            {
                return "MATASK_CHECKGEO";
            }
            case HTTP_REQ:
            {
                return "MATASK_HTTPREQ"; 
            }            
            case HTTP_REQ_SCURL:
            {
                return "MATASK_HTTPREQ_SCURL"; 
            }            
            case API_REQ:
            {
                return "MATASK_APIREQ"; 
            }
            case USER_LICENSE_KEY_INPUT:
            {
                return "MATASK_USERLICENSEKEYINPUT"; 
            }
            case DNS_LOOKUP_SRV:
            {
                return "MATASK_DNSLOOKUP_SRV"; 
            }     
            case DNS_LOOKUP_A:
            {
                return "MATASK_DNSLOOKUP_A"; 
            }      
            case DNSLOOKUP_G:
            {
                return "MATASK_DNSLOOKUP_G"; 
            }         
            case COMMON_INIT2:
            {
                return "MATASK_COMMONINIT2";
            }
            case API_STOP:
            {
                return "MATASK_API_Stop";
            }
            case API_FULL_STOP:
            {
                return "MATASK_API_FullStop";
            }
            case API_EXIT:
            {
                return "MATASK_API_Exit"; 
            }
            case API_EXIT_EX:
            {
                return "MATASK_API_ExitEx"; 
            }
            case LOCAL_IP_FROM_GOOGLE:
            {
                return "MATASK_LOCALIPFROMGOO"; 
            }
            case AUDIO_CLOSE_PLAYER:
            {
                return "MATASK_AUDICLOSE_PLAYER"; 
            }
            case AUDIO_CLOSE_RECORDER:
            {
                return "MATASK_AUDICLOSE_RECORDER"; 
            }
            case START_MEDIA:
            {
                return "MATASK_STARTMEDIA"; 
            }            
            case PLAY_RINGTONE:
            {
                return "MATASK_PLAYRINGTONE"; 
            }
            case GET_AUDIO_CFG:
            {
                return "MATASK_GETAUDIOCFG"; 
            }
            case REFRESH_MIXERS:
            {
                return "MATASK_REFRESHMIXERS"; 
            }
            case LCC_ERR_DISPLAY:
            {
                return "MATASK_LCCERRDSPLAY";
            }
            case WPAPI_TCP_SERVER:
            {
                return "MATASK_WPAPI_TCPSERVER";
            }
            case WPAPI_TLS_SERVER:
            {
                return "MATASK_WPAPI_TLSSERVER";
            }
            case WPAPI_TCP_CLIENT:
            {
                return "MATASK_WPAPI_TCPCLIENT"; 
            }
            case WPAPI_TCP_UDP:
            {
                return "MATASK_WPAPI_TCPUDP"; 
            }  
            case WPAPI_SRV_TCP_CLIENT:
            {
                return "MATASK_WPAPI_SRVTCPCLIENT"; 
            } 
            case TLS_CERT_DOWNLOAD:
            {
                return "MATASK_TLSCERTDOWNLOAD"; 
            } 
            case ASK_FOR_WHITELIST:
            {
                return "MATASK_ASKFORWHITELIST"; 
            }
            case WRITE_TEXT_FILE:
            {
                return "MATASK_WRITETEXTFILE"; 
            }
            case WRITE_BINARY_FILE:
            {
                return "MATASK_WRITEBINARYFILE"; 
            }
            case START_FFMPEG:
            {
                return "MATASK_START_FFMPEG"; 
            }
            case START_FFPLAY:
            {
                return "MATASK_START_FFPLAY"; 
            }
            case STOP_FFMPEG:
            {
                return "MATASK_STOP_FFMPEG"; 
            }
            case STOP_FFMPEG2:
            {
                return "MATASK_STOP_FFMPEG2"; 
            }
            case STOP_FFPLAY:
            {
                return "MATASK_STOP_FFPLAY"; 
            }
            case STOP_FFPLAY2:
            {
                return "MATASK_STOP_FFPLAY2"; 
            }
            case FFMPEG_STDOUT:
            {
                return "MATASK_FFMPEG_STDOUT"; 
            }
            case FFMPEG_STDERR:
            {
                return "MATASK_FFMPEG_STDERR"; 
            }
            case FFPLAY_STDOUT:
            {
                return "MATASK_FFPLAY_STDOUT"; 
            }
            case FFPLAY_STDERR:
            {
                return "MATASK_FFPLAY_STDERR"; 
            }
            case GET_VIDEO_DEVICES:
            {
                return "MATASK_GETVIDEODEVICES"; 
            }
            case CHECK_FFMPEG_BIN:
            {
                return "MATASK_CHCECKFFMPEGBIN"; 
            }
            case CHECK_FFMPEG_BIN_X:
            {
                return "MATASK_CHCECKFFMPEGBINX"; 
            }
            case TEST:
            {
                return "MATASK_TEST"; 
            }
            case MAIN_LOGIC_PREINIT:
            {
                return "MATASK_MAINLOGICPREINIT"; 
            }
            case DELAYED_STARTUP_TASKS:
            {
                return "MATASK_DELAYEDSTARTUPTASKS"; 
            }
            case GET_MIXER_INFO:
            {
                return "MATASK_GETMIXERINFO"; 
            }    
            case STOP_BUFFERED_READER:
            {
                return "MATASK_STOPBUFFEREDREADER"; 
            }
            case PROCESS_DESTROY:
            {
                return "MATASK_PROCESSDESTROY"; 
            }
            case PROCESS_DESTROY2:
            {
                return "MATASK_PROCESSDESTROY2"; 
            } 
            case STOP_AUDIO_CLIP:
            {
                return "MATASK_STOPAUDIOCLIP"; 
            }             
            default:
            {                
                return "MATASK_UNKNOWN_" + PhoneCore.intToStr(tasktype_);
            }
        }
    }
        
    /**
     * Binds the owner and names the thread without starting it. doneMonitor is reset to null, so a
     * later waitWithTimeout creates a fresh monitor object.
     */
    void attach(PhoneCore owner){
        this.setName("MAsyncTask");
        core = owner;
        doneMonitor = null;        
    }

    /**
     * Every starting constructor assigns its fields before calling this. Thread.start() guarantees
     * the new thread sees all writes made before it; a field written after start() might not yet
     * be visible when run() reads it.
     */
    void attachAndStart(PhoneCore owner, int task){
        this.setName("MAsyncTask");
        core = owner;
        taskType = task;
        doneMonitor = null;        
        start();
    }

    /**
     * Leaves the thread unstarted. The caller can then set taskType and any fields no constructor
     * takes, such as flag, buffer or param2Str with an object payload, and call start() itself.
     */
    public AsyncTaskThread(PhoneCore owner){        
        attach(owner);
    }

    public AsyncTaskThread(PhoneCore owner, int task){        
        attachAndStart(owner,task);
    }

    /**
     * payload must match the type the chosen task casts it to. A mismatch makes run() throw a
     * ClassCastException, which its catch logs, and the task then ends without doing its work.
     */
    public AsyncTaskThread(PhoneCore owner, int task, Object params){
        payload = params;
        attachAndStart(owner,task);
    }

    /**
     * Lets one integer travel with an object, for example the watchdog marker 5 that
     * STOP_AUDIO_CLIP passes along with the clip.
     */
    public AsyncTaskThread(PhoneCore owner, int task, Object params, int param1){
        this.param1 = param1;
        payload = params;
        attachAndStart(owner,task);
    }

    /**
     * Pairs an object payload with one string argument, which ends up in param1Str.
     */
    public AsyncTaskThread(PhoneCore owner, int task, Object params, String param1){
        this.param1Str = param1;
        payload = params;
        attachAndStart(owner,task);
    }

    public AsyncTaskThread(PhoneCore owner, int task, String param1){
        this.param1Str = param1;
        attachAndStart(owner,task);
    }

    /**
     * Two string arguments, as used by HTTP_REQ for the request and by the DNS lookups for the
     * host name and the forced option.
     */
    public AsyncTaskThread(PhoneCore owner, int task, String param1, String param2){
        this.param1Str = param1;
        this.param2Str = param2;
        attachAndStart(owner,task);
    }

    /**
     * param3 is stored in param1, the integer field, not in a separate field; the name only
     * reflects its position in the argument list.
     */
    public AsyncTaskThread(PhoneCore owner, int task, String param1, String param2, int param3){
        this.param1Str = param1;
        this.param2Str = param2;
        this.param1 = param3;
        attachAndStart(owner,task);
    }

    /**
     * param3 and param4 land in param1 and param2, so they share storage with the integer-only
     * constructors.
     */
    public AsyncTaskThread(PhoneCore owner, int task, String param1, String param2, int param3, int param4){
        this.param1Str = param1;
        this.param2Str = param2;
        this.param1 = param3;
        this.param2 = param4;
        attachAndStart(owner,task);
    }

    /**
     * Used by COMMON_INIT2 for a delay and by the reader tasks for a line number.
     */
    public AsyncTaskThread(PhoneCore owner, int task, int param1){
        this.param1 = param1;        
        attachAndStart(owner,task);
    }

    /**
     * Used by the ffplay tasks to pass the line in param1 and the play type in param2, and by the
     * ffmpeg reader to hand both on to STOP_FFMPEG.
     */
    public AsyncTaskThread(PhoneCore owner, int task, int param1, int param2){
        this.param1 = param1;
        this.param2 = param2;
        attachAndStart(owner,task);
    }

    /**
     * Only raises the flag. The task ends at its next check in sleepUnlessStopped, in
     * waitWithTimeout or in a reader loop condition. A blocking call already in progress, such as
     * readLine or an HTTP request, is not interrupted and finishes first.
     */
    public void cancel(){
        try {
            stopped = true;
        } catch (Throwable t) {
           
        }
    }

    /**
     * Also returns true when core is null or any check throws. A caller polling it therefore does
     * not keep waiting on a task whose owner has already been released.
     */
    public boolean isDone(){
        try {
            if (stopped || core.shuttingDown || !isAlive()){
                return true;
            }
            
            return false;
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * Runs at the end of run(), or right at the start of run() when the task was cancelled before
     * it began. It marks the task stopped, wakes any thread blocked in waitWithTimeout and clears
     * the running flag.
     */
    public void cleanup(){
        try {
            boolean alreadyStopped = stopped;        
            // stopped is set before the notify, so a waiter that wakes finds it true at its next
            // loop check and returns instead of waiting another slice.
            stopped = true;           
            if (doneMonitor != null){
                synchronized (doneMonitor) {
                    doneMonitor.notifyAll();
                }
            }
            running = false;            
            
            if (doneMonitor != null && !alreadyStopped && !core.shuttingDown && isAlive()){
                core.beginBackgroundWork("MAsyncTask_"+ nameOf(taskType)); 
                sleepUnlessStopped(5000);
            }
            
            // Device scan tasks are referenced from core.videoDeviceTask; the reference is cleared
            // so the core does not keep pointing at a finished thread.
            if (taskType == GET_VIDEO_DEVICES){
                core.videoDeviceTask = null;
            }
        } catch (Throwable t) {
            
        }
    }

    /**
     * Sleeps in 100 ms slices so that a cancel, a core shutdown or the thread dying cuts the wait
     * short. It returns true only when the full time passed without any of these. For example,
     * 2500 ms gives 25 slices with a stop check before each one, and the loop also returns true
     * early once tickCount shows more than 2500 ms elapsed. Any exception, an interrupt included,
     * is logged and yields false.
     */
    private boolean sleepUnlessStopped(long msec){                
        try {
                        
            // A wait under 100 ms would divide to zero slices, so it is done as a single sleep
            // with a stop check before and after it.
            if (msec < 100){
                if (stopped || core.shuttingDown || !isAlive() ){
                    return false;
                }

                Thread.sleep(msec);

                if (stopped || core.shuttingDown || !isAlive() ){
                    return false;
                }

                return true;
            }
            
            // The cast binds before the division, and any remainder below 100 ms is dropped: 250
            // ms gives two slices, about 200 ms of sleep.
            int sleepCount = (int)msec / 100;        
            long tickNow = PhoneCore.tickCount();
            for (long i = 0; i < sleepCount; i++){
                if (stopped || core.shuttingDown || !isAlive()){
                    return false;
                }
                
                if ((PhoneCore.tickCount() - tickNow) > msec){
                    return true;    
                }
                
                Thread.sleep(100);
            }
            
            if (stopped || core.shuttingDown || !isAlive() ){
                return false;
            }
            
            return true;
            
        } catch (Throwable t) {
            if (core != null){
                core.logError(3, "MAsyncTask Wait", t);
            }
            
            return false;
        }
    }

    /**
     * Gives the task up to 10 s; see waitWithTimeout for how the wait ends.
     */
    boolean waitForCompletion(){
        return waitWithTimeout(10000); //10 sec max
    }

    /**
     * Blocks the calling thread, not this task's thread. It waits in 100 ms slices on doneMonitor
     * until cleanup() notifies it, the task stops or dies, or maxTimeoutMsec passes; 10000 ms
     * allows up to 100 slices. It returns true once at least one wait was entered, so false means
     * the task had already ended before any waiting began.
     */
    boolean waitWithTimeout(long maxTimeoutMsec){
        boolean didWait = false;

        try {            
            if (stopped || core.shuttingDown || !isAlive()){
                return false;
            }
            
            int sleepCount = (int)maxTimeoutMsec / 100;        
            long tickNow = PhoneCore.tickCount();
            long i = 0;
            
            // The monitor is created lazily here. cleanup() notifies only when it exists, so a
            // task nobody waits on skips the notify.
            if (doneMonitor == null){
                doneMonitor = new Object();
            }
            
            for (i = 0; i < sleepCount; i++){
                if (stopped || core.shuttingDown || !isAlive()){
                    return didWait;
                }
                
                if ((PhoneCore.tickCount() - tickNow) > maxTimeoutMsec){
                    break;    
                }
                
                if (doneMonitor == null){
                    break;    
                }
                
                // wait(100) releases the monitor while waiting and wakes either on cleanup's
                // notifyAll or after 100 ms. A notify that arrives while the waiter is between
                // slices is therefore caught by the stop check at the next loop start.
                synchronized (doneMonitor) {
                    didWait = true;
                    doneMonitor.wait(100);
                }
            }
            
            // The timeout warning needs log level 3 or more and a task that is still running; a
            // task that finished during the last slice produces no warning.
            if (core != null && core.logLevel >= 3){                
                if (i >= sleepCount || (PhoneCore.tickCount() - tickNow) > maxTimeoutMsec){
                    if (!stopped && !core.shuttingDown && isAlive()){
                        core.log(3, "EVENT,(warn) thread wait timeout " + PhoneCore.longToStr(maxTimeoutMsec) + " " + PhoneCore.longToStr(sleepCount) + " for task: " + nameOf(taskType)); 
                    }
                }
            }
            
            return didWait;
        } catch (Throwable t) {
            // An interrupt or any other failure while waiting is logged as an abrupt termination,
            // and the return value still says whether any wait took place.
            if (core != null){
                core.logError(3, "MAsyncTask abrupt termination " + nameOf(taskType), t);              
            }            
        }

        return didWait;
    }

    /**
     * Sets up the work label and start log, dispatches on taskType, logs the outcome and ends in
     * cleanup() on both the normal and the exception path, because the catch below absorbs every
     * Throwable. An unknown code falls into the empty default case and does nothing.
     */
    @Override
    public void run(){                
        try
        {                                 
            running = true;
            
            if (core != null){
                // Registers the task name on the core, then picks one of three work categories
                // from the task code. Tasks listed in none of the groups get no work label at all.
                core.setCurrentTask(nameOf(taskType));
                
                if (taskType == START_MEDIA || taskType == CHECK_FFMPEG_BIN_X){
                    core.beginMediaWork("MAsyncTask_" + nameOf(taskType)); 
                }
                else if (taskType == STOP_BUFFERED_READER || taskType == PROCESS_DESTROY2 || taskType == CHECK_LICENSE || 
                    taskType == CHECK_GEO || taskType == HTTP_REQ || taskType == HTTP_REQ_SCURL || taskType == API_REQ || taskType == USER_LICENSE_KEY_INPUT || taskType == TLS_CERT_DOWNLOAD || 
                    taskType == WRITE_TEXT_FILE || taskType == CHECK_FFMPEG_BIN || taskType == DNSLOOKUP_G || taskType == DELAYED_STARTUP_TASKS){
                    core.beginBackgroundWork("MAsyncTask_" + nameOf(taskType)); 
                }
                else if ((taskType == START_FFPLAY && param2 >= 5) 
                    || taskType == WPAPI_TCP_SERVER || taskType == STOP_AUDIO_CLIP 
                    || taskType == WPAPI_TLS_SERVER 
                    || taskType == WPAPI_TCP_CLIENT || taskType == WPAPI_TCP_UDP
                    || taskType == STOP_FFMPEG || taskType == STOP_FFMPEG2 || taskType == STOP_FFPLAY2
                    || taskType == FFMPEG_STDOUT || taskType == FFMPEG_STDERR
                    || taskType == FFPLAY_STDOUT ||  taskType == FFPLAY_STDERR
                    ){
                    // An ffplay start counts as light work only for the preview (5) and stream (6)
                    // types; a remote play start gets no label.
                    core.beginLightWork("MAsyncTask_" + nameOf(taskType)); 
                }
                
                if (core.logLevel >= 5){
                    // The start log for WRITE_TEXT_FILE leaves out param1Str, the first value
                    // handed to writeTextFile, and prints only param2Str.
                    if (taskType == WRITE_TEXT_FILE){
                        core.log(5, "EVENT,async task start " + nameOf(taskType) + " (pb: " + PhoneCore.boolToStr(flag)+ " pi1: " + PhoneCore.intToStr(param1)+ " pi2: " + PhoneCore.intToStr(param2) + " p2: " + param2Str + ")");
                    }                                                
                    else {
                        core.log(5, "EVENT,async task start " + nameOf(taskType) + " (pb: " + PhoneCore.boolToStr(flag)+ " pi1: " + PhoneCore.intToStr(param1)+ " pi2: " + PhoneCore.intToStr(param2) + " p1: " + param1Str + " p2: " + param2Str + ")");
                    }
                }
            }
                                    
            // Start tick used for the duration printed in the completion log.
            long tickStart = PhoneCore.tickCount();

            // A task cancelled before run() began does no work. cleanup runs here, and the return
            // skips the second cleanup call at the end of run().
            if (stopped){
                cleanup();
                return;
            }
            
            switch(taskType)
            {
                case CHECK_LICENSE:
                {
                    core.checkLicense(param1Str);  
                    break;
                }
                case CHECK_GEO:
                {
                    core.checkGeo(false);
                    break;
                }
                case HTTP_REQ:  
                {                                        
                    // An empty reply is replaced by an error text so the stored answer, the
                    // notification and the log always carry a value. Notification 240 carries both
                    // the result and the request text, closed by EOFANSWER.
                    String answer_ = core.httpRequest(param1Str,param2Str);
                    
                    if (answer_.length() < 1){
                        answer_ = "ERROR: no answers";
                    }
                    
                    answer = answer_;

                    core.sendNotification("ANSWER,RESULT:" + answer_ + ", REQUEST:" + param1Str + ",EOFANSWER",240);
                    
                    if (core.logLevel >= 5){
                        core.log(5, "EVENT,http async api req answer is " + answer_);                    
                    }
                    
                    break;
                }
                case HTTP_REQ_SCURL:  
                {                                        
                    // Same request as HTTP_REQ, but the result is only stored in answer and
                    // logged; no notification is sent.
                    String answer_ = core.httpRequest(param1Str,param2Str);
                    
                    if (answer_.length() < 1){
                        answer_ = "ERROR: no answers";
                    }
                    
                    answer = answer_;                                                            
                    
                    if (core.logLevel >= 5){
                        core.log(5, "EVENT,http scurl api req answer is " + answer_);                    
                    }
                    
                    break;
                }
                case API_REQ:
                {
                    // An empty reply becomes noneexists, so the SERVERCONTACTS notification always
                    // has a value after the comma.
                    String answer_ = core.apiRequest(param1Str);
                    
                    if (answer_.length() < 1){
                        answer_ = "noneexists";
                    }
                    
                    // The full reply is sent out and checked; only the stored answer and the log
                    // are cut to 100 chars.
                    core.sendNotification("SERVERCONTACTS," + answer_,241);                    
                    String fullAnswer = answer_;

                    if (answer_.length() > 100){
                        answer_ = answer_.substring(0,100);
                    }
                    
                    answer = answer_;
                    
                    if (core.logLevel >= 5){
                        core.log(5, "EVENT,api req answer is " + answer_);                    
                    }
                    
                    // handleContactList gets the uncut reply, because the contact entries it
                    // searches for can lie beyond the first 100 characters.
                    handleContactList(fullAnswer);               
                    break;
                }
                case USER_LICENSE_KEY_INPUT:
                {
                    core.handleUserLicenseKey(param1Str);
                    break;
                }
                case DNS_LOOKUP_SRV:
                {
                    // A missing host name ends the task before srvLookupCount is raised, so this
                    // path leaves the counter unchanged.
                    if (param1Str == null || param1Str.length() < 1){
                        core.log(5, "EVENT,async task no dns lookup parameter a");
                        break;
                    }

                    core.srvLookupCount++;
                    boolean forceTcp = false;
                    
                    if (param2Str.equals("forced") ){
                        forceTcp = true;
                    }
                    
                    // Tags the running lookup in core.runningDnsLookups as s+<thread id>+<host>;,
                    // for example s+42+hostA;. The tag is appended unless ";" followed by the tag
                    // is already present, and it is removed by text replacement once the lookup is
                    // done. The thread id keeps parallel lookups of the same host apart.
                    String log = "s+" + PhoneCore.longToStr(Thread.currentThread().getId()) + "+" + param1Str + ";";
                    
                    if (!core.runningDnsLookups.contains(";" + log)){
                        core.runningDnsLookups = core.runningDnsLookups + log;
                    }
                                                        
                    // param2Str equal to forced sets forceTcp, and param1 is passed through
                    // unchanged. A null or empty answer is stored as "-", so readers can tell a
                    // finished lookup with no result from one that has not run.
                    String answer_ = core.lookupSrv(param1Str,forceTcp,param1);

                    if (answer_ == null || answer_.length() < 1){
                        answer_ = "-";
                    }
                    
                    answer = answer_;
                    
                    // One fixed host name is logged only from level 7 up; other hosts are logged
                    // from level 5.
                    if (core.logLevel >= 5 && (core.logLevel >= 7 || !(param1Str.equalsIgnoreCase("mnt.sipvendor.example")))){
                        core.log(5, "EVENT,async task dns srv finished for " + param1Str +  ": " + answer_);
                    }
                    
                    // The counter is decremented only while it is positive, so this path never
                    // drives it below zero.
                    if (core.srvLookupCount > 0){
                        core.srvLookupCount--;
                    }
                    
                    // Publishes host, answer and a done marker on core for other code to read;
                    // this task's answer field holds the same value.
                    core.lastSrvHost = param1Str;
                    core.lastSrvAnswer = answer_;
                    core.srvLookupDone = 1;
                    
                    // Removes this lookup's tag. core.runningDnsLookups is read and rewritten here
                    // without a lock, like the append above.
                    core.runningDnsLookups = core.replaceText(core.runningDnsLookups, log, "");
                    break;
                }

                case DNS_LOOKUP_A:
                {
                    if (param1Str == null || param1Str.length() < 1){
                        core.log(5, "EVENT,async task no dns lookup parameter a");
                        break;
                    }

                    // Same structure as the SRV lookup, with its own counter, tag prefix a+ and
                    // result fields.
                    core.aLookupCount++;
                    boolean forceTcp = false;
                    
                    if (param2Str.equals("forced") ){
                        forceTcp = true;
                    }
                    
                    String log = "a+" + PhoneCore.longToStr(Thread.currentThread().getId()) + "+" + param1Str + ";";
                    
                    if (!core.runningDnsLookups.contains(";" + log)){
                        core.runningDnsLookups = core.runningDnsLookups + log;
                    }
                   
                    String answer_;
                    
                    // A non-zero core.dnsResolverMode selects the alternative A lookup; otherwise
                    // the same arguments go to lookupA.
                    if (core.dnsResolverMode != 0){
                        answer_ = core.lookupAAlternative(param1Str,forceTcp,param1);
                    }
                    else {
                        answer_ = core.lookupA(param1Str,forceTcp,param1);
                    }

                    if (answer_ == null || answer_.length() < 1){
                        answer_ = "-";
                    }
                    
                    answer = answer_;
                    
                    if (core.logLevel >= 5 && (core.logLevel >= 7 || !(param1Str.equalsIgnoreCase("mnt.sipvendor.example")))){
                        core.log(5, "EVENT,async task dns a finished for " + param1Str +  ": " + answer_);
                    }
                    
                    if (core.aLookupCount > 0){
                        core.aLookupCount--;
                    }
                    
                    core.lastAHost = param1Str;
                    core.lastAAnswer = answer_;
                    core.aLookupDone = 1;
                    
                    core.runningDnsLookups = core.replaceText(core.runningDnsLookups, log, "");
                    break;
                }

                case DNSLOOKUP_G:
                {
                    if (param1Str == null || param1Str.length() < 1){
                        core.log(5, "EVENT,async task no dns lookup parameter g");
                        break;
                    }
                                        
                    // The cached address is read before resolving so it can be compared with the
                    // new result to detect a server address change.
                    String oldip = core.getCachedAddress(param1Str,false);
                    
                    // param2Str is converted by core.strToBool and param1 is passed through. A
                    // null result leaves answer unchanged at its previous value.
                    String answer_ = core.resolveAddress(param1Str,param1,core.strToBool(param2Str),true);
                    
                    if (answer_ != null){
                        answer = answer_;
                    }
                    
                    // Removes ",host," from the pending list while keeping one comma between the
                    // neighbours: ",a,b,c," without b becomes ",a,c,".
                    core.pendingHostLookups = core.replaceText(core.pendingHostLookups, "," + param1Str + ",", ",");
                    
                    // Only a valid IP of two or more characters counts as resolved; anything else
                    // ends the task without touching the server address.
                    if (answer_ == null || answer_.length() < 2 || !core.isValidIp(answer_)){
                        break;                        
                    }
                    
                    core.resolvedHosts = core.resolvedHosts + param1Str + ",";
                    
                    // The address-change handling runs only when an earlier address was cached, it
                    // differs from the new one, the host is a server host, and the core is neither
                    // closing nor shutting down and still has a mainLogic.
                    if (oldip == null || oldip.length() < 1||
                        oldip.equals(answer_) || !core.isServerHost(param1Str) || core.closing || core.shuttingDown || core.mainLogic == null){
                        break;
                    }                                        

                    if (core.logLevel >= 2){
                        core.log(2, "EVENT,server address changed for " + param1Str +  " from " + oldip + " to " + answer_);
                    }
                   
                    // From here on the new address is in effect: the core stores it, the restart
                    // is counted, the transports are reset and the change is flagged. All of this
                    // happens even if the stack restart further down is skipped.
                    core.setServerAddress(param1Str,answer_,true);                       
                    
                    // The restart count and the time since the last restart are captured before
                    // this one is recorded, so the back-off check compares against the earlier
                    // restart. 9999999 ms stands in when no restart has happened yet.
                    long restartcount = core.stackRestarts;
                    long lastrestart = 9999999L;
                    
                    if (core.lastStackRestart != 0){
                        lastrestart = PhoneCore.tickCount() - core.lastStackRestart;                        
                    }
                    
                    core.stackRestarts++;
                    core.lastStackRestart = PhoneCore.tickCount();
                    core.resetTransports();
                    PhoneCore.serverAddressChanged = true;
                    core.reconnectCause = 6;
                    
                    // The stack is restarted only if registerState is at least 2, no call is
                    // active, the last call ended at least 4 s ago, and the core is registered or
                    // still registering.
                    if (core.registerState < 2){
                        break;
                    }
                    
                    if (core.isCallActive()){
                        break;
                    }
                    
                    // The >= 0 test ignores a call end stamped later than the current tick, so
                    // only a real recent end blocks the restart.
                    if (core.lastCallEnd != 0 &&
                        (PhoneCore.tickCount() - core.lastCallEnd) < 4000 &&
                        (PhoneCore.tickCount() - core.lastCallEnd) >= 0){
                        
                        break;
                    }                    
                    
                    if (!core.registered && !core.registering){
                        break;
                    }
                    
                    // While a registration is in flight, waits up to 100 slices of 100 ms, that is
                    // 10 s, for it to finish. A stop, a shutdown or the thread dying ends the wait
                    // early.
                    if (core.registering){
                        for (int i=0;i<100;i++){
                            if (!(core.registering && !stopped && !core.shuttingDown && isAlive())){
                                break;
                            }
                            
                            Thread.sleep(100);
                        }
                    }                    
                    
                    // The call-end window, the stop and shutdown checks and the call check are
                    // repeated, because up to 10 s may have passed during the wait above.
                    if (core.lastCallEnd != 0 &&
                        (PhoneCore.tickCount() - core.lastCallEnd) < 4000 &&
                        (PhoneCore.tickCount() - core.lastCallEnd) >= 0){
                        
                        break;
                    }
                    
                    if (stopped || !isAlive() || core.closing || core.shuttingDown || core.mainLogic == null){
                        break;
                    }
                    
                    if (core.isCallActive()){
                        break;
                    }                    
                    
                    // back off: each further restart needs a longer pause since the last one
                    if (restartcount >= 1 && lastrestart <= (60 * 1000 * restartcount * restartcount * restartcount)){
                        // Example: with two earlier restarts the limit is 60000 × 2 × 2 × 2 =
                        // 480000 ms, so a restart 300 s after the last one is skipped. With one
                        // earlier restart the limit is 60 s. With none the check does not apply.
                        break;
                    }                   
                    
                    if (core.logLevel >= 2){
                        core.log(2, "EVENT,restart sipstack on server address change");
                    }
                                        
                    core.mainLogic.restart(true, 1);                                     
                    
                    break;
                }

                case COMMON_INIT2:
                {
                    // param1 is an optional delay in milliseconds before commonInit2; a cancel or
                    // shutdown cuts it short, and commonInit2 then runs anyway.
                    if (param1 > 0){
                        sleepUnlessStopped(param1);
                    }                    
                    
                    if (core != null){
                        core.commonInit2();
                    }                                    
                    break;
                }

                // The stop and exit tasks take a SipStackHandle in payload. core is cleared after
                // each one, which also skips the completion log in run().
                case API_STOP:
                {
                    stopSipStack();
                    core = null;
                    break;
                } 

                case API_FULL_STOP:
                {
                    fullStop();
                    core = null;
                    break;
                }

                case API_EXIT:
                {
                    exitSipStack();
                    core = null;
                    break;
                }

                case API_EXIT_EX:
                {
                    exitSipStackEx();
                    core = null;
                    break;
                }
                
                case LOCAL_IP_FROM_GOOGLE:
                {
                    // The core's lookup counter is raised before the call and lowered after it. A
                    // null or empty address is stored as "-" both in answer and on the core.
                    core.localAddressLookupCount++;                    
                    
                    String answer_ = core.getLocalAddressFromGoogle();                    
                    
                    if (answer_ == null || answer_.length() < 1){
                        answer_ = "-";
                    }
                    
                    answer = answer_;
                    
                    core.log(6, "EVENT,async task local addr from google: " + answer_);                    
                    
                    core.googleLocalAddress = answer_;
                    
                    core.localAddressLookupCount--;
                    break;
                }          
                
                case AUDIO_CLOSE_PLAYER:
                {
                    // payload is cleared before close, so this task holds no reference once
                    // closing starts; flag is passed to close unchanged.
                    Ringer tmpPlayer = (Ringer)payload;                    
                    payload = null;
                    
                    if (tmpPlayer != null){
                        tmpPlayer.close(flag);
                    }
                    break;
                }
                
                case AUDIO_CLOSE_RECORDER:
                {
                    // Same pattern as the player close, for a ChannelListener.
                    ChannelListener tmpRecorder = (ChannelListener)payload;
                    payload = null;
                    
                    if (tmpRecorder != null){
                        tmpRecorder.close(flag);
                    }
                    break;
                }                                
                
                case START_MEDIA:
                {
                    // result keeps the value startMedia returns for param1 and param1Str. A null
                    // endpoint leaves result at 0 and starts nothing.
                    Endpoint ep = (Endpoint)payload;

                    payload = null;
                    if (ep != null){
                        core.beginMediaWork("startmedia");
                        result = ep.startMedia(param1,param1Str);
                    }
                    
                    break;
                }
                
                case PLAY_RINGTONE:
                {
                    // A disabled ringtone turns a start request into a stop.
                    if (flag && core.ringtoneDisabled) {
                        flag = false;
                    }

                    // ringState is set before calling the API so that a concurrent stop task can
                    // overwrite it with 0. Example: a start task sets 1 and enters
                    // PlayRingToneInner. A stop task meanwhile sets 0 and stops the tone. When the
                    // start call returns, the start task sees 0, stops the tone again and then
                    // resets ringState to -1.
                    if (flag){
                        ringState = 1;
                    }
                    else {
                        ringState = 0;
                    }
                    
                    boolean outgoing = false;

                    // Only a param2Str equal to outgoingcall, ignoring case, marks the ring as
                    // outgoing.
                    if (param2Str.length() > 0 && param2Str.equalsIgnoreCase("outgoingcall")) {
                        outgoing = true;
                    }
                    
                    // Without core.api the task only updates ringState and plays nothing.
                    if (core.api != null){
                        core.api.PlayRingToneInner(flag, param1, outgoing);
                        
                        if (flag){
                            if (ringState == 0){
                                if (core.logLevel >= 5){
                                    core.log(5, "EVENT,ring stopped while start finished. Stopping again");
                                }
                                
                                core.api.PlayRingToneInner(false, param1, outgoing);
                                
                            }
                            
                            ringState = -1;
                        }
                    }
                                        
                    break;
                }

                case GET_AUDIO_CFG:
                {
                    result = core.getAudioConfig();
                    break;
                }

                case REFRESH_MIXERS:
                {
                            
                    // result becomes 1 when refreshMixers returned non-empty text and otherwise
                    // stays 0.
                    if (core.refreshMixers().length() > 0){
                        result = 1;
                    }
                      
                    break;
                }

                case CHECK_FFMPEG_BIN:
                case CHECK_FFMPEG_BIN_X:
                {                    
                    // Runs the binary lookup under core.ffmpegCheckLock when that lock exists, so
                    // it cannot overlap with the same lookup from the startup precheck, which
                    // takes the same lock. Without the lock it runs unguarded.
                    if (core.ffmpegCheckLock != null){
                        synchronized (core.ffmpegCheckLock) {
                            // param1 > 0 requests the path with first argument false, the form
                            // later used for FFPLAYPATH. Otherwise it requests the form with true,
                            // used for FFMPEGPATH.
                            if (param1 > 0){
                                core.getVideoBinaryPath(false,false);
                            }
                            else {
                                core.getVideoBinaryPath(true,false);
                            }
                        }
                    }
                    else {
                        if (param1 > 0){
                            core.getVideoBinaryPath(false,false);
                        }
                        else {
                            core.getVideoBinaryPath(true,false);
                        }
                    }
                    
                    break;
                }

                case LCC_ERR_DISPLAY:
                {
                    core.displayLccError();
                    break;
                }

                case WPAPI_TCP_SERVER:
                {
                    // startServer gets 2 for the TCP server task and 4 for the TLS server task.
                    core.api.wpapi.startServer(2);
                    break;
                }

                case WPAPI_TLS_SERVER:
                {
                    core.api.wpapi.startServer(4);
                    break;
                }
                
                case WPAPI_TCP_CLIENT:
                {
                    core.api.wpapi.startTcpClient();
                    break;
                }

                case WPAPI_TCP_UDP:
                {
                    core.api.wpapi.startTcpUdp();
                    break;
                }
                
                case WPAPI_SRV_TCP_CLIENT:
                {
                    // This thread, param1 and the socket in payload are handed to handleClient,
                    // which runs on this thread; payload is cleared once it returns.
                    core.api.wpapi.handleClient(this,param1,(Socket)payload);
                    payload = null;
                    break;
                }

                case TLS_CERT_DOWNLOAD:
                {
                    core.downloadTlsCert(false);
                    break;
                }
                
                case WRITE_TEXT_FILE:
                {
                    // core.fileWriteTask points at this task while the write runs and is cleared
                    // afterwards.
                    core.fileWriteTask = this;
                    
                    core.writeTextFile(param1Str,param2Str,flag);
                    
                    // The pending entry for param2Str is removed while holding core's monitor, so
                    // this edit cannot interleave with other code that changes pendingFileWrites
                    // under the same lock.
                    synchronized (core){
                        core.pendingFileWrites = core.replaceText(core.pendingFileWrites, "," + param2Str + ",", "");
                    }
                    
                    core.fileWriteTask = null;
                    
                    break;
                }
                
                case WRITE_BINARY_FILE:
                {    
                    core.fileWriteTask = this;
                    
                    // buffer is written with param1 and param1Str as the other arguments;
                    // param1Str is also the key removed from pendingFileWrites afterwards.
                    core.writeBinaryFile(buffer,param1,param1Str);                    
                    
                    synchronized (core){
                        core.pendingFileWrites = core.replaceText(core.pendingFileWrites, "," + param1Str + ",", "");
                    }
                    
                    core.fileWriteTask = null;
                    
                    break;
                }
                
                case START_FFMPEG:
                {  
                    if (core.logLevel >= 5){ 
                        core.log(5, "EVENT,start ffmpeg on line: " + PhoneCore.numberToStr(param1));
                    }
                    
                    // Any reader or process left over from an earlier recording is closed or
                    // terminated first, so the new process does not share these core fields with
                    // an older one. Close errors are ignored, and each field is cleared either
                    // way.
                    if (core.ffmpegStdout != null){
                        try {
                            core.ffmpegStdout.close();
                            
                        } catch (Throwable t) {
                            
                        }
                        
                        core.ffmpegStdout = null;
                    }
                    
                    if (core.ffmpegStderr != null){
                        try {
                            core.ffmpegStderr.close();
                            
                        } catch (Throwable t) {
                            
                        }
                        
                        core.ffmpegStderr = null;
                    }
                    
                    if (core.ffmpegProcess != null){
                        try {
                            if (core.isProcessAlive(core.ffmpegProcess)){                                                   
                                core.terminateProcess(core.ffmpegProcess,true);
                            }
                            
                        } catch (Throwable t) {
                            
                        }
                        
                        core.ffmpegProcess = null;
                    }
                    
                    
                    // State 3 marks a start in progress. It becomes 4 once the process runs, 2
                    // when it fails to start, and stays 3 in appMode 3, where no process is
                    // started.
                    core.ffmpegState = 3;
                    int payloadType = core.payloadTypeOf(core.videoRecCodec);
                    int codec = core.codecIdOf(core.videoRecCodec);
                    
                    // Ports under 6 count as unset. The recording port falls back to the endpoint
                    // port, then to the configured video port, then to a random port between 15020
                    // and 16000 rounded up to even; for example, 15333 becomes 15334.
                    if (core.videoRecPort < 6){
                        core.videoRecPort = core.videoEpPort;
                    }
                    
                    if (core.videoRecPort < 6){
                        core.videoRecPort = core.videoPortSetting;
                    }
                                  
                    if (core.videoRecPort < 6){
                        core.videoRecPort = core.randomBetween(15020,16000);                       
                        
                        if ((core.videoRecPort % 2) != 0){
                            core.videoRecPort++;
                        }
                    }
                    
                    // When the endpoint's own video port equals videoEpPort, that value is moved
                    // 22 higher; the recording port chosen above is not changed by this.
                    if (core.videoEndpoint != null && core.videoEndpoint.videoPort == core.videoEpPort){
                        core.videoEpPort = core.videoEpPort + 22;
                    }
                    
                    // A final range check replaces anything outside 6 to 65530 with a fresh random
                    // port from the same range.
                    if (core.videoRecPort < 6 || core.videoRecPort > 65530){
                        core.videoRecPort = core.randomBetween(15020,16000);                       
                    }                   
                    
                    if (core.videoEndpoint == null){
                        if (core.logLevel > 3){ 
                            core.log(3, "WARNING,video ep is null on recording");
                        }
                    }                    
                                        
                    // Command template in which each upper-case word is a placeholder filled by
                    // the replace chain further down. When the video source is 3 or 4 and a camera
                    // or screen command is configured, that command replaces the template and gets
                    // the same placeholders filled.
                    String cmd = "FFMPEGPATH VGENERAL VDEVICEALL -c:v VCODEC VCODECPARAMS VPROCESSING VSDP VRTP";
                    
                    if (core.videoSource == 3 && core.ffmpegCameraCmd.length() > 0){
                        cmd = core.ffmpegCameraCmd;
                    }      
                    else if (core.videoSource == 4 && core.ffmpegScreenCmd.length() > 0){
                        cmd = core.ffmpegScreenCmd;
                    }
                         
                    // Default ffmpeg options aimed at low latency: no input buffering, real-time
                    // input reading with -re, no audio with -an and overwriting of output files
                    // with -y.
                    String ffmpegparams = "-loglevel LOGLEVEL -fflags nobuffer -flags low_delay -fflags discardcorrupt -flags2 fast -rtbufsize 1000k -max_delay 60 -avioflags direct -y -re -an";
                    String device = "-f VDEVICETYPE VDEVICEINPUT";
                    // VHEIGHSTR becomes -2 by default, which lets ffmpeg's scale filter pick an
                    // even height that keeps the aspect ratio. It becomes a min() of the
                    // configured height and the input height when core.maxHeight is set. The width
                    // is capped by min(VWIDTH,iw), so the input is never scaled up.
                    String rtp = "-framerate VFPS -r VFPS -vf \"scale='min(VWIDTH,iw)':VHEIGHSTR\" -preset ultrafast -max_muxing_queue_size 0 -bufsize 0 -tcp_nodelay 1 -deadline realtime";
                    String rtpmuxer = "-f rtp";
                    String rtpdestination = "-payload_type VPAYLOAD rtp://VTARGETADDRESS";                    
                    String videotype = "dshow";                   
                    String videoinput = "-i video=\"VDEVICENAME\"";
                    String videodevice = core.videoDevice;
                    String targetaddress = core.videoTargetAddress;
                    int targetport = core.videoRecPort;
                    // Encoder defaults. They are replaced, in this order, by the quality level
                    // preset, the H.264 fmtp values, the configured overrides, the endpoint limits
                    // and the fixed size settings.
                    int framerate = 23;
                    int crf = 10;
                    int qscale = 1000;
                    int bandwidth = 2000;
                    int frameWidth = 1280;
                    int frameHeight = 720;
                    String suffix = "-2";
                    String loglevel = "warning";
                    String codecname = "h264";
                    String codecparams = "";
                    String encoderprofile = "main";
                    String enccoderpixelfmt = "yuv420p";
                    String encoderlevel = "4.1";
                    String encoderextra = "";                                                           
                    String codecDetails = "";
                    
                    // In appMode 3 with mediaMode 0 the stream goes to the endpoint's record
                    // address, split into host and port; the current port is passed as the
                    // fallback to portPart.
                    if (core.appMode == 3 && core.mediaMode == 0 && core.videoEndpoint != null){
                        String tAddress = core.videoEndpoint.recordAddress();                                       
                        targetaddress = core.hostPart(tAddress);
                        targetport = core.portPart(tAddress, targetport);
                    }

                    if (core.videoEndpoint != null){
                        codecDetails = core.videoEndpoint.mediaConfig.codecDetails(payloadType);
                    }                                                                           
                    
                    // ffmpeg writes the SDP of its output to video_rec.sdp in the data folder; the
                    // stream preview in START_FFPLAY waits for this file and builds its own copy
                    // from it.
                    String sdp = rtpmuxer + " -sdp_file \"" + core.dataPath + core.pathSeparator + "video_rec.sdp\"";

                    // A test setting replaces the capture device with a file input. testVideo or
                    // the value true selects movie.mkv, and any other text is taken as the file
                    // name.
                    if (core.testVideo > 0){
                        device = "-i movie.mkv";
                    }

                    if (core.testVideoFile.length() > 0){
                        if (core.testVideoFile.equalsIgnoreCase("true")){     
                            device = "-i movie.mkv";
                        }
                        else {
                            device = "-i " + core.testVideoFile;
                        }                  
                    }
                    
                    // -g (an output option, after the input) sets the key frame interval; -1 leaves ffmpeg's default.
                    if (core.keyFrameInterval > -1){
                        if (core.keyFrameInterval < 0){
                            ffmpegparams = ffmpegparams + " -g 60"; 
                        }
                        else {
                            rtp = rtp + " -g " + PhoneCore.numberToStr(core.keyFrameInterval);                     
                        }
                    }                                       
                    
                    // The ids from codecIdOf select the encoder: -1020 h264, -1029 libx265, -1025
                    // vp8, -1028 vp9, -1022 h263, -1023 h261, -1024 theora, -1021 libxvid, -1027
                    // mpeg2video. An unmatched id keeps the default h264 name with empty codec
                    // parameters.
                    if (codec == -1020){
                        codecname = "h264";
                        // H264_LEVELH264_EXTRA expands to the level directly followed by the fmtp
                        // extra text, which is empty unless parseH264Fmtp supplied one. VBUFFSIZE
                        // is twice VBANDWIDTH, so 800 gives -maxrate 800k -bufsize 1600k.
                        codecparams = "-profile:v H264_PROFILE -pix_fmt H264_PIXELFORMAT -level:v H264_LEVELH264_EXTRA -crf VCRF -maxrate VBANDWIDTHk -bufsize VBUFFSIZEk -tune zerolatency";
                                                                
                        // A packetization mode that does not parse counts as 1. Mode 0 puts
                        // ffmpeg's h264_mode0 RTP flag in front of the destination.
                        int mode = PhoneCore.strToInt(core.packetizationMode(core.videoEndpoint, payloadType),1);
                        
                        if (mode == 0){
                            rtpdestination = "-rtpflags h264_mode0 " + rtpdestination;
                        }
                                                
                    }
                    else if (codec == -1029){
                        codecname = "libx265";
                        codecparams = "-profile:v main -crf VCRF -maxrate VBANDWIDTHk -bufsize VBUFFSIZEk -tune zerolatency";
                    }                    
                    else if (codec == -1025){
                        codecname = "vp8";
                        codecparams = "-crf VCRF -b:v VBANDWIDTHk";
                    }
                    else if (codec == -1028){
                        codecname = "vp9";
                        codecparams = "-crf VCRF -b:v VBANDWIDTHk";   
                    }
                    else if (codec == -1022){
                        codecname = "h263";
                        codecparams = "";   
                    }
                    else if (codec == -1023){
                        codecname = "h261";
                        codecparams = "";   
                    }
                    else if (codec == -1024){
                        codecname = "theora";
                        codecparams = "";   
                    }
                    else if (codec == -1021){
                        codecname = "libxvid";
                        codecparams = "-qscale:v VQSCALE";   
                    }
                    else if (codec == -1027){
                        codecname = "mpeg2video";
                        codecparams = "-qscale:v VQSCALE";   
                    }
                    
                    // Levels from 1 up pick a preset, while 0, negative values and 7, 8 and 9 fall
                    // to the 720p default. Because 7 and 8 are excluded, the level < 9 branch
                    // serves only 5 and 6, and level <= 10 serves only 10. Example: level 4 gives
                    // 320×240 at 10 fps, 192k and crf 38; level 11 gives 1920×1080 at 30 fps and
                    // 5000k; level 20 gives 3840×2160 at 11000k.
                    int level = core.videoQuality(core.videoEndpoint, payloadType);
                    
                    if (level >= 1 && level != 7 && level != 8 && level != 9){
                        if (level <= 2){
                            bandwidth = 192;
                            frameWidth = 176;
                            frameHeight = 144;
                            framerate = 5;
                            crf = 40;
                            qscale = 20;
                            encoderprofile = "baseline";
                            enccoderpixelfmt = "yuv420p";
                            encoderlevel = "1.1";
                        }
                        else if (level <= 4){
                            bandwidth = 192;
                            frameWidth = 320;
                            frameHeight = 240;
                            framerate = 10;
                            crf = 38;
                            qscale = 18;
                            encoderprofile = "baseline";
                            enccoderpixelfmt = "yuv420p";
                            encoderlevel = "1.2";
                        }
                        else if (level < 9){
                            bandwidth = 800;
                            frameWidth = 640;
                            frameHeight = 480;
                            framerate = 18;
                            crf = 35;
                            qscale = 16;
                            encoderprofile = "baseline";
                            enccoderpixelfmt = "yuv420p";
                            encoderlevel = "2.2";
                        }
                        else if (level <= 10){
                            bandwidth = 3000;
                            frameWidth = 1600;
                            frameHeight = 1200;
                            framerate = 25;
                            crf = 24;
                            qscale = 10;
                            encoderprofile = "high";
                            enccoderpixelfmt = "yuv420p";
                            encoderlevel = "4.2";  
                        }                    
                        else if (level <= 12){
                            bandwidth = 5000;
                            frameWidth = 1920;
                            frameHeight = 1080;
                            framerate = 30;
                            crf = 22;
                            qscale = 8;
                            encoderprofile = "high";
                            enccoderpixelfmt = "yuv420p";
                            encoderlevel = "4.2";   
                        }
                        else if (level <= 17){
                            bandwidth = 8000;
                            frameWidth = 2560;
                            frameHeight = 1440;
                            framerate = 30;
                            crf = 20;
                            qscale = 6;
                            encoderprofile = "high";
                            enccoderpixelfmt = "yuv420p";
                            encoderlevel = "5.1";   
                        }
                        else {
                            bandwidth = 11000;
                            frameWidth = 3840;
                            frameHeight = 2160;
                            framerate = 30;
                            crf = 18;
                            qscale = 4;
                            encoderprofile = "high";
                            enccoderpixelfmt = "yuv420p";
                            encoderlevel = "6.2";    
                        }
                    }
                    else {
                        bandwidth = 2000;
                        frameWidth = 1280;
                        frameHeight = 720;
                        framerate = 24;
                        crf = 28;
                        qscale = 14;
                        
                        // In the default preset, h264Profile 7 selects baseline, 8 selects main
                        // and anything else selects high.
                        if (core.h264Profile == 7){
                            encoderprofile = "baseline";
                        }
                        else if (core.h264Profile == 8){
                            encoderprofile = "main";
                        }
                        else {
                            encoderprofile = "high";
                        }
                        
                        enccoderpixelfmt = "yuv420p";
                        encoderlevel = "4.1";
                    }
                    
                    // For H.264, the remote fmtp parameters override the preset's profile, pixel
                    // format and level when parseH264Fmtp accepts them. Non-empty configured
                    // overrides then win over both.
                    if (codec == -1020){
                        String encParams = core.fmtpParams(core.videoEndpoint, payloadType, false);
                        
                        if (core.parseH264Fmtp(encParams)){
                            encoderprofile = core.fmtpProfile;
                            enccoderpixelfmt = core.fmtpPixelFormat;
                            encoderlevel = core.fmtpLevel;
                            encoderextra = core.fmtpExtra;
                        }
                                               
                        if (core.profileOverride.length() > 0){
                            encoderprofile = core.profileOverride;
                        }

                        if (core.pixelFormatOverride.length() > 0){
                            enccoderpixelfmt = core.pixelFormatOverride;
                        }

                        if (core.levelOverride.length() > 0){
                            encoderlevel = core.levelOverride;
                        }
                    }
                    
                    // The endpoint's maximum bandwidth only ever lowers the preset: a maximum of
                    // 500 turns 800 into 500, and 0 or less means no limit. A frame rate limit
                    // only applies when it is 3 or more.
                    int maxBandwidth = core.maxBandwidth(core.videoEndpoint, payloadType);
                    
                    if (maxBandwidth > 0 && maxBandwidth < bandwidth){
                        bandwidth = maxBandwidth;
                    }
                    
                    int maxFramerate = core.maxFramerate(core.videoEndpoint, payloadType);
                    
                    if (maxFramerate >= 3 && maxFramerate < framerate){
                        framerate = maxFramerate;
                    }

                    // maxWidth and maxHeight replace the preset size outright rather than capping
                    // it, so they can also raise it. Setting a height also switches the scale
                    // height from -2 to the min() expression.
                    if (core.maxWidth > 0){
                        frameWidth = core.maxWidth;
                    }

                    if (core.maxHeight > 0){
                        frameHeight = core.maxHeight;
                        suffix = "'min(VHEIGH,ih)'";
                    }
                  
                    // ffmpeg's log level follows core.logLevel: above 10 debug, 9 to 10 verbose, 6
                    // to 8 info, 5 info only with test video, 4 to 5 warning, 2 to 3 error, and
                    // quiet otherwise.
                    if (core.logLevel > 10){
                        loglevel = "debug";
                    }
                    else if (core.logLevel > 8){
                        loglevel = "verbose";
                    }
                    else if (core.logLevel > 5){
                        loglevel = "info";
                    }
                    else if (core.logLevel >= 5 && core.testVideo > 0){
                        loglevel = "info";
                    }
                    else if (core.logLevel > 3){
                        loglevel = "warning";
                    }
                    else if (core.logLevel > 1){
                        loglevel = "error";
                    }
                    else {
                        loglevel = "quiet";
                    }
                    
                    // The capture input format depends on the OS: dshow by default, avfoundation
                    // on Mac and v4l2 on Linux.
                    if (core.isMac()){
                        videotype = "avfoundation";
                    }
                    else if(PhoneCore.isLinux()){
                        videotype = "v4l2";
                    }
                    
                    // The screen source 4 uses screen-capture-recorder on Windows, device 0 on
                    // Mac, and x11grab of display :0.0 at offset 100,200 elsewhere.
                    if (core.videoSource == 4){
                        if (PhoneCore.isWindows()){
                            videodevice = "screen-capture-recorder";
                        }
                        else if (core.isMac()){
                            videodevice = "0";
                        }
                        else {
                            videotype = "x11grab";
                            videodevice = ":0.0+100,200";
                        }                
                    }
                    else if ((videodevice.length() < 1 || videodevice.equalsIgnoreCase("default")) && core.testVideo < 1){                
                        // With no device, or with default and no test video, Windows takes the
                        // first camera from listDevices and falls back to vfwcap device 0 when
                        // none is listed. Mac keeps default, and other systems read /dev/video0.
                        if (PhoneCore.isWindows()){                    
                            String devList = core.listDevices(1,false);//1=videocamera
                            String dev = core.firstItem(devList, "\r\n", true).trim();

                            if (core.logLevel >= 5){
                                core.log(5, "EVENT,video device found as " + dev + " (" +core.replaceSeparators(devList, "\r\n", ",",true) + ")");
                            }

                            if (dev.length() > 0){
                                videodevice = dev;
                            }

                            if (videodevice.length() < 1 || videodevice.equalsIgnoreCase("default")){
                                device = "-f vfwcap -i 0";
                            }
                        }
                        else if (core.isMac()){
                            videodevice = "default";
                        }
                        else {//assume linux
                            videoinput = "-i /dev/video0";
                        }                  
                    }
                    
                    // The order of replacements matters. VDEVICEALL is expanded first, so the
                    // VDEVICETYPE, VDEVICEINPUT and VDEVICENAME it brings in are filled later.
                    // VCODECPARAMS comes before VCODEC, H264_LEVEL before H264_EXTRA and VHEIGHSTR
                    // before VHEIGH, so the shorter names cannot consume the longer ones;
                    // replacing VCODEC first would turn VCODECPARAMS into h264PARAMS.
                    String fullCmd = cmd.replace("FFMPEGPATH", core.getVideoBinaryPath(true,false))
                            .replace("VGENERAL", ffmpegparams)
                            .replace("VDEVICEALL", device)
                            .replace("VCODECPARAMS", codecparams)
                            .replace("VPROCESSING", rtp)
                            .replace("VSDP", sdp)
                            .replace("VRTP", rtpdestination)
                            .replace("VDEVICETYPE", videotype)
                            .replace("VDEVICEINPUT", videoinput)
                            .replace("VDEVICENAME", videodevice)
                            .replace("VCODECPARAMS", codecparams)
                            .replace("VTARGETADDRESS", core.formatAddress(targetaddress, targetport))
                            .replace("VTARGETIP", targetaddress)
                            .replace("VTARGETPORT", PhoneCore.intToStr(targetport))
                            .replace("VCODEC", codecname)
                            .replace("VPAYLOAD", PhoneCore.intToStr(payloadType))
                            .replace("H264_PROFILE", encoderprofile)
                            .replace("H264_PIXELFORMAT", enccoderpixelfmt)
                            .replace("H264_LEVEL", encoderlevel)
                            .replace("H264_EXTRA", encoderextra)
                            .replace("VFPS", PhoneCore.intToStr(framerate))
                            .replace("VCRF", PhoneCore.intToStr(crf))
                            .replace("VQSCALE", PhoneCore.intToStr(qscale))
                            .replace("VBANDWIDTH", PhoneCore.intToStr(bandwidth))
                            .replace("VBUFFSIZE", PhoneCore.intToStr(bandwidth * 2))
                            .replace("VWIDTH", PhoneCore.intToStr(frameWidth))
                            .replace("VHEIGHSTR", suffix)
                            .replace("VHEIGH", PhoneCore.intToStr(frameHeight))
                            .replace("LOGLEVEL", loglevel);

                    core.log(5, "EVENT,ffmpeg video cmd: " + fullCmd);

                    // The reported line is param1, or the video endpoint's line when param1 is
                    // below 1.
                    int finalline = param1;
                    
                    if (core.videoEndpoint != null){
                        if (param1 < 1){                        
                            finalline = core.videoEndpoint.line;
                        }
                     
                        core.log(5, "EVENT,video endpoint is line: " + PhoneCore.intToStr(finalline) + " call-id: " + core.videoEndpoint.callId);
                    }
                    else {
                        core.log(5, "EVENT,video endpoint is null");
                    }

                    // Any source other than 3 and 4 is reported as 3.
                    int source = core.videoSource;

                    if (source != 3 && source != 4){
                        source = 3;
                    }
                    
                    // video start notification with the full encoder setup
                    String vdata = "VIDEO,START,";
                    // Fields are appended in a fixed comma-separated order: source, line, session,
                    // target host and port, codec, payload type, level, bandwidth, maximum
                    // bandwidth, frame rate, maximum frame rate, width, height, fmtp, profile,
                    // pixel format, level, packetization, config, peer number, peer name, media
                    // details, device and codec details.
                    vdata = vdata + PhoneCore.intToStr(source) + ",";                    
                    vdata = vdata + PhoneCore.intToStr(finalline) + ",";
                    vdata = vdata + core.videoSessionId + ",";
                    vdata = vdata + targetaddress + ",";
                    vdata = vdata + PhoneCore.intToStr(targetport) + ",";                    
                    vdata = vdata + core.codecNameOf(codec) + ",";
                    vdata = vdata + PhoneCore.intToStr(payloadType) + ",";                    
                    vdata = vdata + PhoneCore.intToStr(level) + ",";                    
                    vdata = vdata + PhoneCore.intToStr(bandwidth) + ",";
                    vdata = vdata + PhoneCore.intToStr(core.maxBandwidth(core.videoEndpoint, payloadType)) + ",";
                    vdata = vdata + PhoneCore.intToStr(framerate) + ",";
                    vdata = vdata + PhoneCore.intToStr(core.maxFramerate(core.videoEndpoint, payloadType)) + ",";
                    vdata = vdata + PhoneCore.intToStr(frameWidth) + ",";
                    vdata = vdata + PhoneCore.intToStr(frameHeight) + ",";   
                    vdata = vdata + core.fmtpParams(core.videoEndpoint, payloadType, false) + ",";   
                    vdata = vdata + encoderprofile + ",";   
                    vdata = vdata + enccoderpixelfmt + ",";   
                    vdata = vdata + encoderlevel + ",";   
                    vdata = vdata + core.packetizationMode(core.videoEndpoint, payloadType) + ",";

                    String conf = core.fmtpConfig(core.videoEndpoint, payloadType);

                    // An fmtp config of exactly in-band-parameter-sets=1 is reported as empty.
                    if (conf.equals("in-band-parameter-sets=1")){
                        conf = "";
                    }

                    vdata = vdata + conf + ",";

                    // Peer number, peer name and media details are sent only when mediaMode is
                    // below 1. Otherwise three empty fields keep the later fields at their
                    // positions.
                    if (core.videoEndpoint != null && core.mediaMode < 1){
                        vdata = vdata + core.videoEndpoint.peerNumber + ",";   
                        vdata = vdata + core.videoEndpoint.peerName + ",";   
                        vdata = vdata + core.videoEndpoint.mediaConfig.mediaDetails + ",";   
                    }
                    else {
                        vdata = vdata + "" + ",";   
                        vdata = vdata + "" + ",";   
                        vdata = vdata + "" + ",";
                    }

                    vdata = vdata + videodevice + ",";
                    vdata = vdata + codecDetails;                    
                    
                    core.sendNotification(vdata, 242);                    
                    
                    // remember that a video call happened
                    if ((core.appMode != 3 || core.mediaMode == 1) && core.wasVideoCall < 1){
                        // A wasVideoCall of -1 means not yet loaded, so it is read once from the
                        // wasvideocall setting. It is set to 1 and saved the first time video
                        // starts outside appMode 3, or with mediaMode 1.
                        if (core.wasVideoCall < 0){
                            core.wasVideoCall = core.getIntSetting("wasvideocall", -1);
                        }
                        
                        if (core.wasVideoCall < 1){
                            core.wasVideoCall = 1;
                            core.setIntSetting("wasvideocall", core.wasVideoCall);
                        }    
                    }                    
                    
                    // In appMode 3 no process is started: the notification above is the whole
                    // effect, and videoActive is set as if recording ran.
                    if (core.appMode == 3){
                        core.videoActive = true;
                        
                        core.log(5, "EVENT,suppressing ffmpeg recording. handled from external module");                    
                        
                        break;
                    }
                    
                    // splitCommandLine turns the expanded text into an argument array, and exec
                    // runs it directly without a shell, so shell syntax in the command is not
                    // interpreted.
                    String[] cmdArray = core.splitCommandLine(fullCmd);
                                        
                    core.ffmpegProcess = Runtime.getRuntime().exec(cmdArray);                                                         
                   
                    // A live process becomes the recording for core.videoEndpoint with state 4.
                    // One that is already dead right after exec is destroyed, and the state
                    // becomes 2.
                    if (core.isProcessAlive(core.ffmpegProcess)){         
                        core.recordingEndpoint = core.videoEndpoint;
                        core.ffmpegState = 4;
                        core.videoActive = true;

                        if (core.logLevel >= 5){
                            core.log(5, "EVENT,ffmpeg video recording started");
                        }

                        // The stream readers drain ffmpeg's output, and they are what detect that
                        // ffmpeg has exited.
                        if (core.logLevel > 1 || !loglevel.equalsIgnoreCase("quiet")){
                            // With core log level 1 or below ffmpeg runs quiet and no reader tasks
                            // are started.
                            new AsyncTaskThread(core,FFMPEG_STDOUT,param1);
                            new AsyncTaskThread(core,FFMPEG_STDERR,param1);
                        }
                    }
                    else {
                        if (core.ffmpegProcess != null){
                            try {
                                core.ffmpegProcess.destroy();

                            } catch (Throwable t) {
                                
                            }
                            
                            core.ffmpegProcess = null;
                        }
                        
                        core.ffmpegState = 2;
                        
                        if (core.logLevel >= 2){                                                                
                            core.log(2, "WARNING,ffmpeg failed to start video record");
                        }
                    }
                    
                    break;
                }
                
                case START_FFPLAY:
                {                      
                    // param2 selects the play type: 5 is a direct capture preview, 6 a preview of
                    // the own outgoing RTP stream and anything else remote video. Each type has
                    // its own process, reader, window and state fields on core.
                    if (core.videoEndpoint == null){
                        if (core.logLevel > 3){ 
                            core.log(3, "EVENT,video ep is null on playback");
                        }
                    }
                    
                    // A line below 1 is taken from the video endpoint, and the updated param1 is
                    // passed on to the reader tasks started later.
                    if (param1 < 1){
                        if (core.videoEndpoint != null){
                            param1 = core.videoEndpoint.line;
                        }
                    }
                    
                    if (core.logLevel >= 5){
                        core.log(5, "EVENT,start ffplay on line: " + PhoneCore.numberToStr(param1) + " type: " + core.playTypeName(param2));
                    }

                    int reorderQueueSize = 40;
                    int maxDelay = 1000000;
                    
                    // The earlier process and readers of the same type are torn down first, and
                    // the type's state is set to 1 while the start runs; the other types are left
                    // alone.
                    switch (param2){
                        case 5:
                        {                            
                            core.previewState = 1;                            
                            
                            if (core.previewStdout != null) {
                                try {
                                    core.previewStdout.close();

                                } catch (Throwable t) {
                                    
                                }

                                core.previewStdout = null;
                            }
                            
                            if (core.previewStderr != null) {
                                try {
                                    core.previewStderr.close();

                                } catch (Throwable t) {
                                    
                                }

                                core.previewStderr = null;
                            }
                            
                            if (core.previewProcess != null) {
                                try {                                   
                                    if (core.isProcessAlive(core.previewProcess)){     
                                        core.terminateProcess(core.previewProcess,true);
                                    }
                                } catch (Throwable t) {
                                    
                                }

                                core.previewProcess = null;
                            }
                            break;
                        }
                        case 6:
                        {                            
                            core.streamState = 1;                            
                            
                            if (core.streamStdout != null) {
                                try {
                                    core.streamStdout.close();

                                } catch (Throwable t) {
                                    
                                }

                                core.streamStdout = null;
                            }
                            
                            if (core.streamStderr != null) {
                                try {
                                    core.streamStderr.close();

                                } catch (Throwable t) {
                                    
                                }

                                core.streamStderr = null;
                            }
                            
                            if (core.streamProcess != null) {
                                try {                                   
                                    if (core.isProcessAlive(core.streamProcess)){     
                                        core.terminateProcess(core.streamProcess,true);
                                    }
                                } catch (Throwable t) {
                                    
                                }

                                core.streamProcess = null;
                            }
                            break;
                        }
                        default:
                        {
                            core.playState = 1;
                            
                            if (core.playStdout != null) {
                                try {
                                    core.playStdout.close();

                                } catch (Throwable t) {
                                    
                                }

                                core.playStdout = null;
                            }
                            
                            if (core.playStderr != null) {
                                try {
                                    core.playStderr.close();

                                } catch (Throwable t) {
                                    
                                }

                                core.playStderr = null;
                            }
                            
                            if (core.playProcess != null) {
                                try {                                   
                                    if (core.isProcessAlive(core.playProcess)){     
                                        core.terminateProcess(core.playProcess,true);
                                    }
                                } catch (Throwable t) {
                                    
                                }

                                core.playProcess = null;
                            }
                            break;
                        }
                    }
                    
                    String vdata = "";
                    
                    String targetaddress = core.videoTargetAddress;
                    int targetport = core.videoTargetPort;
                    
                    // In appMode 3 with mediaMode 0, remote play takes its target from the
                    // endpoint's play address and stops the endpoint's own video receiver; errors
                    // while stopping are ignored.
                    if (core.appMode == 3 && core.mediaMode == 0 && core.videoEndpoint != null && param2 < 5){
                        String tAddress = core.videoEndpoint.playAddress();                   
                        targetaddress = core.hostPart(tAddress);
                        targetport = core.portPart(tAddress, targetport);
                                                                                                                           
                        if (core.videoEndpoint.videoReceiver != null){
                            try {
                                core.videoEndpoint.stopVideoReceive();                
                                core.videoEndpoint.videoReceiver.stop();
                                core.videoEndpoint.videoReceiver = null;    
                                
                            } catch (Throwable t) {
                                
                            }
                        }
                    }
                        
                    String device = core.videoDevice;
                    String loglevel = "warning";
                    String sdpPath = "";
                    String cmd = "";

                    // Same log level mapping as in the recording task.
                    if (core.logLevel > 10){
                        loglevel = "debug";
                    }
                    else if (core.logLevel > 8){
                        loglevel = "verbose";
                    }
                    else if (core.logLevel > 5){
                        loglevel = "info";
                    }
                    else if (core.logLevel >= 5 && core.testVideo > 0){
                        loglevel = "info";
                    }
                    else if (core.logLevel > 3){
                        loglevel = "warning";
                    }
                    else if (core.logLevel > 1){
                        loglevel = "error";
                    }
                    else {
                        loglevel = "quiet";
                    }
                    
                    if (param2 == 5)
                    {
                        // direct capture for the local video preview
                        String deviceall = "VDEVICETYPEVDEVICEINPUT";
                        // dshow is named only on Windows; elsewhere devicetype stays empty, so the
                        // preview command carries no -f option for the input.
                        String videoinput = "-i video=\"VDEVICENAME\"";
                        String devicetype = "-f dshow ";

                        if (!PhoneCore.isWindows()){
                            devicetype = "";
                        }

                        // Device discovery works as in the recording task: the first listed camera
                        // on Windows with vfwcap 0 as fallback, default on Mac and /dev/video0
                        // elsewhere.
                        if (device.length() < 1 || device.equalsIgnoreCase("default")){
                            if (PhoneCore.isWindows()){
                                String devList = core.listDevices(1,false);
                                String dev = core.firstItem(devList, "\r\n", true).trim();

                                if (core.logLevel >= 5){
                                    core.log(5, "EVENT,video device found as " + dev + " (" +core.replaceSeparators(devList, "\r\n", ",",true) + ")");
                                }

                                if (dev.length() > 0){
                                    device = dev;
                                }

                                if (device.length() < 1 || device.equalsIgnoreCase("default")){
                                    deviceall = "-f vfwcap -i 0";
                                }
                            }
                            else if (core.isMac()){
                                device = "default";
                            }
                            else {
                                videoinput = "-i /dev/video0";
                            }
                        }

                        // The title is stored in core.previewWindow so that STOP_FFPLAY can close
                        // the window by its title; a configured previewTitle replaces the built
                        // one.
                        String windowTitle = core.getAppTitle() + " -Local video preview direct";
                
                        if (core.previewTitle.length() > 0){
                            windowTitle = core.previewTitle;
                        }
                        
                        core.previewWindow = windowTitle;
                        
                        // EXTRAPARAMS is followed directly by -hide_banner, so each generated
                        // extra option ends with a space. A configured preview command replaces
                        // this template and still gets its placeholders filled.
                        cmd = "FFPLAYPATH VDEVICEALL -loglevel LOGLEVEL -flags low_delay -vf setpts=0 -deadline realtime -fflags nobuffer -flags2 fast -max_delay " + PhoneCore.numberToStr(maxDelay) + " -bufsize 0 -framedrop -fflags discardcorrupt -avioflags direct -probesize 32 -sync ext -analyzeduration 0 EXTRAPARAMS-hide_banner -window_title \"" + windowTitle + "\" -an -preset ultrafast -tune zerolatency";
                        
                        if (core.ffplayPreviewCmd.length() > 0){
                            cmd = core.ffplayPreviewCmd;
                        }
                        
                        // A test file replaces the device input, which takes effect as long as the
                        // command in use contains VDEVICEALL.
                        if (core.testVideoFile.length() > 0){
                            if (core.testVideoFile.equalsIgnoreCase("true")){     
                                deviceall = "-i movie.mkv";
                            }
                            else {
                                deviceall = "-i " + core.testVideoFile;
                            }                  
                        }                                                          
                        
                        cmd = cmd
                                .replace("VDEVICEALL",deviceall)
                                .replace("VDEVICETYPE",devicetype)
                                .replace("VDEVICEINPUT",videoinput)
                                .replace("VDEVICENAME",device);
                    }
                    else if (param2 == 6)
                    {                        
                        // rtp preview of the own recording stream
                        sdpPath = core.dataPath + core.pathSeparator + "video_rec.sdp";
                                
                        // Waits for the recording to target the current endpoint and for ffmpeg to
                        // have written video_rec.sdp: up to 30 slices of 100 ms, then one more
                        // second if the file is still missing, about 4 s at most.
                        if (core.recordingEndpoint != core.videoEndpoint || !core.fileExists(sdpPath)){
                            
                            if (core.logLevel >= 9){                                
                                if (core.recordingEndpoint != core.videoEndpoint){
                                    core.log(9, "EVENT,wait for ffmpeg process A");
                                }
                                
                                if (!core.fileExists(sdpPath)){
                                    core.log(9, "EVENT,wait for ffmpeg process B");
                                }
                                
                            }
                            
                            //wait until video rec sdp is up.
                            for (int i = 0; i < 30; i++){
                                sleepUnlessStopped(100);                            

                                if (core.recordingEndpoint == core.videoEndpoint && core.fileExists(sdpPath)){
                                    break;
                                }
                            }

                            if (!core.fileExists(sdpPath)){
                                sleepUnlessStopped(1000);
                            }
                            
                            if (core.logLevel >= 9){
                                core.log(9, "EVENT,wait for ffmpeg process finished");
                            }
                        }
                       
                        String sdp = "";

                        // Falls back to video_rec.sdp relative to the working directory. Text
                        // under 10 characters counts as no SDP, and the task ends without starting
                        // ffplay.
                        if (core.fileExists(sdpPath)){
                            sdp = core.readTextFile(sdpPath);   
                        }
                        else if (core.fileExists("video_rec.sdp")){                                
                            sdp = core.readTextFile("video_rec.sdp");   
                        }
                        
                        if (sdp.length() < 10){                    

                            if (core.logLevel >= 5){ 
                                core.log(5, "WARNING,ffplay preview stream failed because no sdp found: " + sdpPath);
                            }    
                            
                            break;
                        }                                                
                        
                        // The preview port is chosen once and then kept. It is 20 below the
                        // recording port, or a random port from 13020 to 14020 when that is under
                        // 6. It is made even and moved 22 lower when it hits the audio port,
                        // videoEpPort or the endpoint's RTP or RTCP port. Example: recording port
                        // 15334 gives 15314.
                        if (core.previewStreamPort < 6){                           
                            core.previewStreamPort = core.videoRecPort - 20;
                          
                            if (core.previewStreamPort < 6){
                                core.previewStreamPort = core.randomBetween(13020,14020);
                            }

                            if ((core.previewStreamPort % 2) != 0){
                                core.previewStreamPort++;
                            }

                            if (core.audioPortSetting == core.previewStreamPort || core.videoEpPort == core.previewStreamPort){
                                core.previewStreamPort = core.previewStreamPort - 22;
                            }

                            if (core.videoEndpoint != null && (core.videoEndpoint.videoPort == core.previewStreamPort || core.videoEndpoint.videoRtcpPort == core.previewStreamPort) ){
                                core.previewStreamPort = core.previewStreamPort - 22;
                            }                                  
                            
                            if (core.previewStreamPort < 6 || core.previewStreamPort > 65530){
                                core.previewStreamPort = core.randomBetween(13020,14020);
                            }             
                        }
                        
                        // The copied SDP gets the preview port after m=video and
                        // core.videoTargetAddress after c=IN IP4, and is saved as
                        // video_preview.sdp, so the recording's own SDP file stays unchanged.
                        sdp = core.replaceLineValue(sdp,"\nm=video "," RTP",PhoneCore.numberToStr(core.previewStreamPort));
                        sdp = core.replaceLineValue(sdp,"\nc=IN IP4 ", "\r", core.videoTargetAddress);
                        sdpPath = core.dataPath + core.pathSeparator + "video_preview.sdp";                        
                        
                        // own SDP file with the preview port
                        core.saveTextFile(sdp, sdpPath);
                        
                        if (!core.fileExists(sdpPath)){
                            core.log(5, "WARNING,ffplay preview stream failed because no sdp2 found: " + sdpPath);
                            break;
                        }
                        
                        device = "rtp";
                        String windowTitle = core.getAppTitle() + " -Local video preview stream";
                            
                        if (core.streamTitle.length() > 0){
                            windowTitle = core.streamTitle;
                        }
                        
                        core.streamWindow = windowTitle;
                        
                        // The SDP input may only use the file, rtp and udp protocols. A reorder
                        // queue of 40 packets and a maximum delay of 1000000 are set, and a
                        // configured stream command replaces the template.
                        cmd = "FFPLAYPATH -vf setpts=0 -loglevel LOGLEVEL -deadline realtime -fflags nobuffer -flags low_delay -flags2 fast -rtbufsize 1000k -max_delay " + PhoneCore.numberToStr(maxDelay) + " -bufsize 0 -framedrop -fflags discardcorrupt -avioflags direct -probesize 32 -sync ext -analyzeduration 0 -noinfbuf EXTRAPARAMS-hide_banner -window_title \"" + windowTitle + "\" -an -preset ultrafast -tune zerolatency -reorder_queue_size " + PhoneCore.toDecimalStr(reorderQueueSize) + " -protocol_whitelist file,rtp,udp -i SDPFILE";                       
                        
                        if (core.ffplayStreamCmd.length() > 0){
                            cmd = core.ffplayStreamCmd;
                        }
                        
                        cmd = cmd.replace("SDPFILE",sdpPath);                       
                    }
                    else //ffplay incoming stream
                    {                                                                                                                                                           
                        // Remote play reads core.videoSdpFile from the data folder and creates it
                        // with createVideoSdp when missing. If it still cannot be found, the task
                        // ends without starting ffplay.
                        device = "rtp";
                        sdpPath = core.dataPath + core.pathSeparator + core.videoSdpFile;                                        
                        
                        if (sdpPath.length() < 2 || !core.fileExists(sdpPath)){
                            core.createVideoSdp(null, 2,"","play_selfcamera");
                            sdpPath = core.dataPath + core.pathSeparator + core.videoSdpFile;                                        

                            if (sdpPath.length() < 2 || !core.fileExists(sdpPath)){
                                core.log(5, "WARNING,ffplay failed because no sdp found");
                                break;
                            }
                        }
                        
                        String windowTitle = core.getAppTitle() +  " -Remote video";
                        
                        if (core.remoteDisplayName.length() > 0){
                            // The remote name passes through windowTitleText so that it cannot end
                            // the quoted window title argument early.
                            windowTitle = windowTitle + " from: " + windowTitleText(core.remoteDisplayName);
                        }

                        if (core.playTitle.length() > 0){
                            windowTitle = core.playTitle;
                        } 
                        
                        core.playWindow = windowTitle; 
                        
                        cmd = "FFPLAYPATH -vf setpts=0 -loglevel LOGLEVEL -deadline realtime -fflags nobuffer -flags low_delay -flags2 fast -rtbufsize 1000k -max_delay " + PhoneCore.numberToStr(maxDelay) + " -bufsize 0 -framedrop -fflags discardcorrupt -avioflags direct -probesize 32 -sync ext -analyzeduration 0 -noinfbuf EXTRAPARAMS-hide_banner -window_title \"" + windowTitle + "\" -an -preset ultrafast -tune zerolatency -reorder_queue_size " + PhoneCore.toDecimalStr(reorderQueueSize) + " -protocol_whitelist file,rtp,udp -i SDPFILE";                        
                        
                        if (core.ffplayPlayCmd.length() > 0){
                            cmd = core.ffplayPlayCmd;
                        }                               
                        
                        cmd = cmd.replace("SDPFILE",sdpPath);  
                    }
                                                
                    String extraParams = "";
                    
                    // windowBorder 0 adds -noborder. Each option carries a trailing space that
                    // separates it from the next option and from -hide_banner.
                    if (core.windowBorder == 0){      
                        extraParams = extraParams + "-noborder ";                                        
                    }
                    
                    // Values of 0 or below are left out of the command.
                    int onTop = core.playAlwaysOnTop;

                    if (param2 >= 5){
                        onTop = core.previewAlwaysOnTop;
                    }

                    int winWidth = core.playWidth;
                    int winHeight = core.playHeight;
                    int winLeft = core.playLeft;
                    int winTop = core.playTop;
                    
                    // Preview and stream windows use the preview geometry, where a width or height
                    // of -1 means the 480×360 default.
                    if (param2 >= 5){
                        winWidth = core.previewWidth;
                        winHeight = core.previewHeight;
                        
                        if (winWidth == -1){
                            winWidth = 480;
                        }

                        if (winHeight == -1){
                            winHeight = 360;
                        }

                        winLeft = core.previewLeft;
                        winTop = core.previewTop;
                    }
                    
                    // Automatic placement only applies to unset positions. The left edge becomes 1
                    // for preview windows and 482 for remote play, which puts a remote window just
                    // right of a 480-wide preview starting at 1. The top becomes 28 only when all
                    // four play and preview positions are unset.
                    if (core.autoWindowPosition != 0){
                        if (core.playLeft == -1 && core.previewLeft == -1){
                            if (param2 >= 5){
                                winLeft = 1;
                            }
                            else {
                                winLeft = 482;
                            }
                        }

                        if (core.playTop == -1 && core.previewTop == -1 && core.playLeft == -1 && core.previewLeft == -1){
                            winTop = 28;
                        }
                    }
                    
                    if (onTop > 0){
                        extraParams = extraParams + "-alwaysontop ";                                        
                    }
                    
                    if (winWidth > 0){
                        extraParams = extraParams + "-x " + PhoneCore.numberToStr(winWidth) + " ";                                        
                    }
                    
                    if (winHeight > 0){                        
                        extraParams = extraParams + "-y " + PhoneCore.numberToStr(winHeight) + " ";                                        
                    }

                    if (winLeft > 0){
                        extraParams = extraParams + "-left " + PhoneCore.numberToStr(winLeft) + " ";                                        
                    }
                    
                    if (winTop > 0){
                        extraParams = extraParams + "-top " + PhoneCore.numberToStr(winTop) + " ";                                        
                    }                 
                    
                    // getVideoBinaryPath(false,false) supplies FFPLAYPATH, the form
                    // CHECK_FFMPEG_BIN requests when param1 > 0.
                    cmd = cmd.replace("EXTRAPARAMS",extraParams)                        
                        .replace("LOGLEVEL",loglevel).replace("FFPLAYPATH",core.getVideoBinaryPath(false,false));
                                                            
                    if (core.logLevel >= 5){
                        core.log(5, "EVENT,ffplay video cmd: " + cmd);
                    }                                                
                                        
                    // Codec, level and H.264 profile data for the notification are derived from
                    // videoPlayCodec in the same way as in the recording task, but without the
                    // fmtp extra text.
                    int payloadType = core.payloadTypeOf(core.videoPlayCodec);
                    int codec = core.codecIdOf(core.videoPlayCodec);
                    int level = core.videoQuality(core.videoEndpoint, payloadType);
                    String encoderprofile = "main";
                    String enccoderpixelfmt = "yuv420p";
                    String encoderlevel = "4.1";
                                        
                    if (codec == -1020){
                        String encParams = core.fmtpParams(core.videoEndpoint, payloadType, false);
                        
                        if (core.parseH264Fmtp(encParams)){
                            encoderprofile = core.fmtpProfile;
                            enccoderpixelfmt = core.fmtpPixelFormat;
                            encoderlevel = core.fmtpLevel;
                        }
                                               
                        if (core.profileOverride.length() > 0){
                            encoderprofile = core.profileOverride;
                        }

                        if (core.pixelFormatOverride.length() > 0){
                            enccoderpixelfmt = core.pixelFormatOverride;
                        }

                        if (core.levelOverride.length() > 0){
                            encoderlevel = core.levelOverride;
                        }
                    }

                    String playCodecDetails = "";
                        
                    if (core.videoEndpoint != null){                        
                        playCodecDetails = core.videoEndpoint.mediaConfig.codecDetails(payloadType);            
                    }                                                  
                    
                    int endpointLine = -1;
                        
                    if (core.videoEndpoint != null){                        
                        endpointLine = core.videoEndpoint.line;  
                    }

                    // From here on, remote play types are handled as 2, including in the reader
                    // tasks and the state switches below.
                    if (param2 < 5){
                        param2 = 2;
                    }
                    
                    // Same layout as the recording notification, except that the positions holding
                    // bandwidth and frame rate there carry the endpoint maximums here, the maximum
                    // positions stay empty, and width and height are the window size. Notification
                    // 243 is sent only for remote play.
                    vdata = "VIDEO,START,";
                    vdata = vdata + PhoneCore.intToStr(param2) + ",";                    
                    vdata = vdata + PhoneCore.intToStr(endpointLine) + ",";
                    vdata = vdata + core.videoSessionId + ",";
                    vdata = vdata + targetaddress + ",";
                    vdata = vdata + PhoneCore.intToStr(targetport) + ",";                    
                    vdata = vdata + core.codecNameOf(codec) + ",";
                    vdata = vdata + PhoneCore.intToStr(payloadType) + ",";                    
                    vdata = vdata + PhoneCore.intToStr(level) + ",";                    
                    vdata = vdata + PhoneCore.intToStr(core.maxBandwidth(core.videoEndpoint, payloadType)) + ",";
                    vdata = vdata + "" + ",";
                    vdata = vdata + PhoneCore.intToStr(core.maxFramerate(core.videoEndpoint, payloadType))  + ",";
                    vdata = vdata + "" + ",";             
                    vdata = vdata + PhoneCore.intToStr(winWidth) + ",";
                    vdata = vdata + PhoneCore.intToStr(winHeight) + ",";   
                    vdata = vdata + core.fmtpParams(core.videoEndpoint, payloadType, false) + ",";   
                    vdata = vdata + encoderprofile + ",";   
                    vdata = vdata + enccoderpixelfmt + ",";   
                    vdata = vdata + encoderlevel + ",";   
                    vdata = vdata + core.packetizationMode(core.videoEndpoint, payloadType) + ",";

                    String conf = core.fmtpConfig(core.videoEndpoint, payloadType);
                    
                    if (conf.equals("in-band-parameter-sets=1")){
                        conf = "";
                    }
                                                            
                    vdata = vdata + conf + ",";
                    
                    if (core.videoEndpoint != null && core.mediaMode < 1){
                        vdata = vdata + core.videoEndpoint.peerNumber + ",";   
                        vdata = vdata + core.videoEndpoint.peerName + ",";   
                        vdata = vdata + core.videoEndpoint.mediaConfig.mediaDetails + ",";   
                    }
                    else {
                        vdata = vdata + "" + ",";   
                        vdata = vdata + "" + ",";   
                        vdata = vdata + "" + ",";
                    }
                    
                    vdata = vdata + device + ",";
                    vdata = vdata + playCodecDetails + ",";                                                                      
                                                 
                    if (param2 < 5){
                        core.sendNotification(vdata, 243);
                    }                    
                  
                    // ffplay is launched only outside appMode 3 and outside test playback;
                    // otherwise the type is just marked as started.
                    if (core.appMode != 3 && core.testPlayback <= 0){
                        if (core.logLevel >= 7){ 
                            core.log(7, "EVENT,ffplay process starting...");                                                                                        
                        }
                        
                        boolean foundJavaError = false;
                        
                        String[] cmdArray = core.splitCommandLine(cmd);            
                        Process tmpProcess = null;

                        if (!foundJavaError){
                            tmpProcess = Runtime.getRuntime().exec(cmdArray);                           
                        }                    
                        
                        if (foundJavaError){
                            core.log(1, "EVENT,FFPLAY");
                            break;
                        }
                        
                        // A process that is dead right after exec sets the type's state to 2 and
                        // is destroyed, and nothing is stored on core.
                        if (!core.isProcessAlive(tmpProcess)){
                            if (core.logLevel >= 2){ 
                                core.log(2, "WARNING,ffplay failed to start video play. type: " + core.playTypeName(param2));
                            }

                            switch (param2){
                                case 5:
                                {
                                    core.previewState = 2;
                                    break;
                                }
                                case 6:
                                {
                                    core.streamState = 2;
                                    break;
                                }
                                default:
                                {
                                    core.playState = 2;
                                    break;
                                }
                            }                        
                            
                            if (tmpProcess != null){
                                try { tmpProcess.destroy(); } catch (Throwable t) { }
                                tmpProcess = null;
                            }
                            
                            break;
                        }
                                                
                        if (core.logLevel >= 5){
                            core.log(5, "EVENT,ffplay video playback started. type: " + core.playTypeName(param2));
                        }    

                        // On success the process is stored in its type's field with state 4. The
                        // reader tasks check that state to decide whether an ended stream should
                        // trigger STOP_FFPLAY.
                        switch (param2){
                            case 5:
                            {
                                core.previewState = 4;
                                core.previewProcess = tmpProcess;
                                core.previewStarted = true;
                                break;
                            }
                            case 6:
                            {
                                core.streamState = 4;
                                core.streamProcess = tmpProcess;
                                core.streamStarted = true;
                                break;
                            }
                            default:
                            {
                                core.playState = 4;
                                core.playProcess = tmpProcess;
                                core.playStarted = true;
                                break;
                            }
                        }
                        
                        if (core.logLevel > 1 || !loglevel.equalsIgnoreCase("quiet")){
                            // The readers receive param2, so they attach to the same type's fields
                            // that were just set.
                            new AsyncTaskThread(core,FFPLAY_STDOUT,param1,param2);            
                            new AsyncTaskThread(core,FFPLAY_STDERR,param1,param2);
                        }    
                        
                        break;
                    }
                        
                    switch (param2){
                        case 5:
                        {
                            core.previewStarted = true;
                            break;
                        }
                        case 6:
                        {
                            core.streamStarted = true;
                            break;
                        }                                
                        default:
                        {
                            core.playStarted = true; 
                            break;
                        }
                    }
                    
                    // Test playback writes the full command to playtest.bat in the app folder
                    // instead of running it.
                    if (core.testPlayback > 0){                        
                        core.saveTextFile(cmd, core.appPath + "playtest.bat");
                        
                        if (core.logLevel >= 5){
                            core.log(5, "EVENT,video test play should be started from " + core.appPath + "playtest.bat"); 
                        }
                        
                        break;
                    }                                                                                               
                    
                    if (core.logLevel >= 5){
                        core.log(5, "EVENT,suppressing ffplay playback type " + core.playTypeName(param2) + ". handled from external module");
                    }
                    
                    break;
                }

                case STOP_FFMPEG: 
                {
                    // State 1 marks the stop. The STOP notification 244 goes out before any
                    // process handling, also in appMode 3, where no process is touched.
                    core.ffmpegState = 1;
                    core.ffmpegQuitSent = false;
                    core.videoActive = false;    
                    
                    int source = core.videoSource;

                    if (source != 3 && source != 4){
                        source = 3;
                    }
                    
                    String vdata = "VIDEO,STOP,";
                    vdata = vdata + PhoneCore.intToStr(source) + ",";
                    vdata = vdata + PhoneCore.intToStr(param1) + ",";
                    vdata = vdata + core.videoSessionId + ",";
                    
                    core.sendNotification(vdata,244);
                    
                    // The process is captured before the core field may be cleared, so it can
                    // still be terminated after the quit attempt.
                    Process tmpProcess = core.ffmpegProcess;
                    
                    if (core.appMode == 3){
                        if (core.logLevel >= 5){
                            core.log(5, "EVENT,video recording stop on line: " + PhoneCore.numberToStr(param1));
                        }                        
                        
                        break;
                    }                                        
                              
                    if (core.logLevel >= 5 && core.ffmpegProcess != null){
                        core.log(5, "EVENT,ffmpeg video recording stop on line: " + PhoneCore.numberToStr(param1));                        
                    }
                    
                    if (core.isProcessAlive(core.ffmpegProcess)){
                        
                        try {                                             

                            // The backup stopper is started first, so the process still gets
                            // cleaned up if writing to ffmpeg fails or throws.
                            new AsyncTaskThread(core,STOP_FFMPEG2);
                            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(core.ffmpegProcess.getOutputStream()));

                            if (bw != null){
                                // q asks ffmpeg to quit; characters 27 and 3 follow, each flushed
                                // separately. After all writes succeed, the core field is cleared.
                                bw.write("q");                       
                                core.ffmpegQuitSent = true;

                                if (core.logLevel >= 9){
                                    core.log(9, "EVENT,video recording quite on line: " + PhoneCore.numberToStr(param1) + " type: " + PhoneCore.numberToStr(param2));
                                }

                                bw.flush();
                                bw.write((char)27);
                                bw.flush();

                                bw.write((char)3);
                                bw.flush();

                                bw.close();
                                
                                bw = null;

                                core.ffmpegProcess = null;                                                                                                                      
                            }
                        } catch (Throwable t) {

                        }
                    }
                           
                    // Each reader is detached from core and handed to a STOP_BUFFERED_READER task,
                    // because BufferedReader.close can block while a reader thread sits in
                    // readLine.
                    BufferedReader ffmpegstdout = core.ffmpegStdout;
                    core.ffmpegStdout = null;                    
                    
                    if (ffmpegstdout != null){
                        new AsyncTaskThread(core,STOP_BUFFERED_READER,ffmpegstdout);
                        ffmpegstdout = null;
                    }
                    
                    BufferedReader ffmpegstde = core.ffmpegStderr;
                    core.ffmpegStderr = null;
                    
                    if (ffmpegstde != null){     
                        new AsyncTaskThread(core,STOP_BUFFERED_READER,ffmpegstde);
                        ffmpegstde = null;
                    }
                                                                                                    
                    core.ffmpegState = 0;
                                          
                    // After a quit, ffmpeg gets 2 s to exit. terminateProcess runs only if
                    // core.ffmpegProcess is set at that point, as when the quit keys could not be
                    // written; ffmpegForceKill is passed to terminateProcess as its second
                    // argument.
                    if (tmpProcess != null){
                        try{
                            
                            if (core.ffmpegQuitSent){
                                sleepUnlessStopped(2000);
                            }
                            
                            if (core.ffmpegProcess != null){                                                            
                                core.terminateProcess(tmpProcess,core.ffmpegForceKill);
                                
                                if (core.logLevel >= 9){
                                    core.log(9, "EVENT,ffmpeg video recording stopped");
                                } 
                            }
                        }catch(Throwable t){

                        }
                        
                        tmpProcess = null;
                    }                              
                                                                                              
                    break;
                }

                case STOP_FFMPEG2: 
                {                                    
                    if (core.logLevel >= 5 && core.ffmpegProcess != null){                        
                        core.log(5, "EVENT,ffmpeg video recording stop2");
                    }
                    
                    // Backup stop: it waits 0.7 s, plus 1.2 s when a quit was sent, and then takes
                    // whatever process and readers are still on core, clearing those fields.
                    sleepUnlessStopped(700);
                    
                    if (core.ffmpegQuitSent){
                        sleepUnlessStopped(1200);
                    }
                    
                    BufferedReader ffmpegstdout = core.ffmpegStdout;
                    core.ffmpegStdout = null;
                    
                    BufferedReader ffmpegstde = core.ffmpegStderr;
                    core.ffmpegStderr = null;                                    
                    
                    Process tmpProcess = core.ffmpegProcess;
                    core.ffmpegProcess = null;                                                             
                                                                                                    
                    core.ffmpegState = 0;
                                          
                    if (tmpProcess != null){
                        if (core.isProcessAlive(tmpProcess)){
                            try{                                                            
                                
                                // A live process that got the quit keys has 1.2 s more, so about
                                // 3.1 s pass from the start of this task before it is terminated.
                                if (core.ffmpegQuitSent){
                                    sleepUnlessStopped(1200);
                                }

                                core.terminateProcess(tmpProcess,core.ffmpegForceKill);
                                
                                if (core.logLevel >= 9){
                                    core.log(9, "EVENT,ffmpeg video recording stopped2");
                                }

                            }catch(Throwable t){

                            }
                        }
                        
                        tmpProcess = null;
                    }  
                    
                    if (ffmpegstdout != null){                        
                        new AsyncTaskThread(core,STOP_BUFFERED_READER,ffmpegstdout);                        
                        ffmpegstdout = null;
                    }
                    
                    if (ffmpegstde != null){                        
                        new AsyncTaskThread(core,STOP_BUFFERED_READER,ffmpegstde);                        
                        ffmpegstde = null;
                    }
                    
                    // If no new recording has been stored within one more second, remaining ffmpeg
                    // processes are killed by name.
                    if (core.ffmpegProcess == null){
                        sleepUnlessStopped(1000);

                        if (core.ffmpegProcess == null){
                            core.killProcesses("ffmpeg");   
                        }
                    }
                    
                    break;
                }
                
                case STOP_FFPLAY:
                {
                    // A play type of 0 or below falls back to core.defaultPlayType, and anything
                    // other than 5, 6 or 2 becomes 2, so the switches below pick the preview,
                    // stream or remote fields.
                    if (param2 < 1){
                        param2 = core.defaultPlayType;
                    }
                    
                    if (param2 != 5 && param2 != 6 && param2 != 2){
                        param2 = 2;
                    }
                    
                    Process tmpProcess = null;
                    String window = "";
                    
                    switch (param2){
                        case 5:
                        {
                            core.previewState = 1;
                            core.previewQuitSent = false;
                            core.previewStarted = false;   
                            
                            tmpProcess = core.previewProcess;
                            window = core.previewWindow;
                            break;
                        }
                        case 6:
                        {
                            core.streamState = 1;
                            core.streamQuitSent = false;
                            core.streamStarted = false;   
                            
                            tmpProcess = core.streamProcess;
                            window = core.streamWindow;
                            break;
                        }
                        default:
                        {
                            core.playState = 1;
                            core.playQuitSent = false;
                            core.playStarted = false;   
                            
                            tmpProcess = core.playProcess;
                            window = core.playWindow;
                            break;
                        }
                    }
                    
                    String vdata = "VIDEO,STOP,"; 
                    vdata = vdata + PhoneCore.intToStr(param2) + ",";
                    vdata = vdata + PhoneCore.intToStr(param1) + ",";
                    vdata = vdata + core.videoSessionId + ",";                    
                    
                    core.sendNotification(vdata, 245);                       
                    
                    // The window is also closed through windowHelper by its stored title; this
                    // happens in appMode 3 as well.
                    if (window.length() > 0 && core.windowHelper != null){
                        core.windowHelper.closeWindow(window,0);
                    }
                    
                    if (core.appMode == 3){
                        if (core.logLevel >= 5){
                            core.log(5, "EVENT,video play stop on line: " + PhoneCore.numberToStr(param1) + " type: " + PhoneCore.numberToStr(param2));
                        }
                        
                        break;
                    }                                        
                              
                    if (core.logLevel >= 5 && tmpProcess != null){
                        core.log(5, "EVENT,ffplay video play stop on line: " + PhoneCore.numberToStr(param1) + " type: " + PhoneCore.numberToStr(param2));                        
                    }
                    
                    if (core.isProcessAlive(tmpProcess)){
                        try {  
                            // The backup stopper starts before the quit
                            // keys are written.
                            new AsyncTaskThread(core,STOP_FFPLAY2,param1,param2);
                            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(tmpProcess.getOutputStream()));
                            
                            if (bw != null){
                                // The type's quit flag is set right after q is written, and the
                                // type's process field is cleared once all keys are written.
                                bw.write("q");                       
                            
                                switch (param2){
                                    case 5:
                                    {
                                        core.previewQuitSent = true;                                        
                                        break;
                                    }
                                    case 6:
                                    {
                                        core.streamQuitSent = true;
                                        break;
                                    }
                                    default:
                                    {
                                        core.playQuitSent = true;
                                        break;
                                    }
                                }
                                

                                if (core.logLevel >= 9){
                                    core.log(9, "EVENT,video play quite on line: " + PhoneCore.numberToStr(param1) + " type: " + PhoneCore.numberToStr(param2));
                                }

                                bw.flush();
                                bw.write((char)27);
                                bw.flush();

                                bw.write((char)3);
                                bw.flush();

                                bw.close();
                                bw = null;

                                switch (param2){
                                    case 5:
                                    {
                                        core.previewProcess = null;
                                        core.previewHandle = null;
                                        break;
                                    }
                                    case 6:
                                    {
                                        core.streamProcess = null;
                                        break;
                                    }
                                    default:
                                    {
                                        core.playProcess = null;
                                        break;
                                    }
                                }                                                                                                                                                            
                            }
                        } catch (Throwable t) {

                        }
                    }
                    else {
                        if (core.logLevel >= 9){
                            core.log(9, "EVENT,video play stop on line: " + PhoneCore.numberToStr(param1) + " type: " + PhoneCore.numberToStr(param2) + " but process is not alive anymore");                        
                        }
                    }     
                                
                    // The type's readers are detached from core and closed on separate tasks, and
                    // then the type's state is set to 0.
                    BufferedReader ffplaystdout = null;
                    BufferedReader ffplaystde = null;                    
                                        
                    switch (param2){
                        case 5:
                        {
                            ffplaystdout = core.previewStdout;
                            core.previewStdout = null;                    
                            ffplaystde = core.previewStderr;
                            core.previewStderr = null;
                            
                            break;
                        }
                        case 6:
                        {
                            ffplaystdout = core.streamStdout;
                            core.streamStdout = null;                    
                            ffplaystde = core.streamStderr;
                            core.streamStderr = null;
                            
                            break;
                        }
                        default:
                        {
                            ffplaystdout = core.playStdout;
                            core.playStdout = null;                    
                            ffplaystde = core.playStderr;
                            core.playStderr = null;
                            
                            break;
                        }
                    }
                    
                    if (ffplaystdout != null){     
                        new AsyncTaskThread(core,STOP_BUFFERED_READER,ffplaystdout);                        
                        ffplaystdout = null;
                    }
                    
                    if (ffplaystde != null){   
                        new AsyncTaskThread(core,STOP_BUFFERED_READER,ffplaystde);                        
                        ffplaystde = null;
                    }
                    
                    switch (param2){
                        case 5:
                        {
                            core.previewState = 0;
                            break;
                        }
                        case 6:
                        {
                            core.streamState = 0;
                            break;
                        }                          
                        default:
                        {
                            core.playState = 0;
                            break;
                        }
                    } 
                                  
                    // When a quit was sent, the flag is cleared and ffplay gets 2.5 s before
                    // terminateProcess. The local reference is terminated whether or not the core
                    // field still points at it, with ffplayForceKill passed as the second
                    // argument.
                    if (tmpProcess != null){
                        try{     
                            
                            switch (param2){
                                case 5:
                                {
                                    if (core.previewQuitSent){
                                        core.previewQuitSent = false;
                                        sleepUnlessStopped(2500);
                                    }
                                    break;
                                }
                                case 6:
                                {
                                    if (core.streamQuitSent){
                                        core.streamQuitSent = false;
                                        sleepUnlessStopped(2500);
                                    }
                                    break;
                                }                                                                                         
                                default:
                                {
                                    if (core.playQuitSent){
                                        core.playQuitSent = false;
                                        sleepUnlessStopped(2500);
                                    }
                                    break;
                                }    
                            }  
                            
                            if (tmpProcess != null){                            
                                core.terminateProcess(tmpProcess,core.ffplayForceKill);
                                
                                switch (param2){
                                    case 5:
                                    {                                       
                                        core.previewProcess = null;
                                        core.previewHandle = null;
                                        break;
                                    }
                                    case 6:
                                    {
                                        core.streamProcess = null;
                                        break;
                                    }                          
                                    default:
                                    {
                                        core.playProcess = null;
                                        break;
                                    }
                                } 

                                if (core.logLevel >= 9){
                                    core.log(9, "EVENT,video play stopped on line: " + PhoneCore.numberToStr(param1) + " type: " + PhoneCore.numberToStr(param2));
                                }
                            }
                        }catch(Throwable t){

                        }
                        
                        tmpProcess = null;
                    }                                                                                                                                                                                  
                    break;
                }
                
                case STOP_FFPLAY2:
                {  
                    // Backup stop: after 1 s, plus 3.2 s if the type's quit flag is still set, it
                    // takes the type's process and readers and clears those fields on core.
                    sleepUnlessStopped(1000);                                    
                    
                    Process tmpProcess = null;
                    BufferedReader ffplaystdout = null;
                    BufferedReader ffplaystde = null;
                    
                    switch (param2){
                        case 5:
                        {
                            if (core.previewQuitSent){                                
                                sleepUnlessStopped(3200);
                            }
                            
                            tmpProcess = core.previewProcess;                            
                            ffplaystdout = core.previewStdout;
                            ffplaystde = core.previewStderr;
                            
                            core.previewHandle = null;
                            core.previewProcess = null;                    
                            core.previewStdout = null;                    
                            core.previewStderr = null;                            
                            
                            break;
                        }
                        case 6:
                        {
                            if (core.streamQuitSent){                                
                                sleepUnlessStopped(3200);
                            }
                            
                            tmpProcess = core.streamProcess;                            
                            ffplaystdout = core.streamStdout;
                            ffplaystde = core.streamStderr;
                            
                            core.streamProcess = null;                    
                            core.streamStdout = null;                    
                            core.streamStderr = null;                            
                            
                            break;
                        }
                        default:
                        {
                            if (core.playQuitSent){                                
                                sleepUnlessStopped(3200);
                            }
                            
                            tmpProcess = core.playProcess;                            
                            ffplaystdout = core.playStdout;
                            ffplaystde = core.playStderr;
                            
                            core.playProcess = null;                    
                            core.playStdout = null;                    
                            core.playStderr = null;  
                            
                            break;
                        }
                    }       
                                                                                                                   
                    if (core.logLevel >= 5){                        
                        if (tmpProcess != null){
                            core.log(5, "EVENT,ffplay video play stop2 line " + PhoneCore.numberToStr(param1)  + " type " + core.playTypeName(param2));
                        }
                        else if (core.logLevel >= 9){
                           core.log(9, "EVENT,ffplay video play stop2 line " + PhoneCore.numberToStr(param1)  + " type " + core.playTypeName(param2) + " but process does not exists anymore");                           
                        }
                    }
                        
                    if (tmpProcess != null){
                        // A process that is still alive gets 2 s more if the quit flag is set;
                        // then its state becomes 0 and it is terminated.
                        if (core.isProcessAlive(tmpProcess)){
                            try{     
                                
                                switch (param2){
                                    case 5:
                                    {
                                        if (core.previewQuitSent){
                                            core.previewQuitSent = false;
                                            sleepUnlessStopped(2000);
                                        }
                                        break;
                                    }
                                    case 6:
                                    {
                                        if (core.streamQuitSent){
                                            core.streamQuitSent = false;
                                            sleepUnlessStopped(2000);
                                        }
                                        break;
                                    }                        
                                    default:
                                    {
                                        if (core.playQuitSent){
                                            core.playQuitSent = false;
                                            sleepUnlessStopped(2000);
                                        }
                                        break;
                                    }                                    
                                }  
                                
                                switch (param2){
                                    case 5:
                                    {
                                        core.previewState = 0;
                                        break;
                                    }
                                    case 6:
                                    {
                                        core.streamState = 0;
                                        break;
                                    }                          
                                    default:
                                    {
                                        core.playState = 0;
                                        break;
                                    }
                                } 

                                core.terminateProcess(tmpProcess,core.ffplayForceKill);

                                if (core.logLevel >= 9){
                                    core.log(9, "EVENT,ffplay video play stopped2 line " + PhoneCore.numberToStr(param1)  + " type " + core.playTypeName(param2));
                                }
                            }catch(Throwable t){

                            }
                        }
                        else if (core.logLevel >= 9){
                                core.log(9, "EVENT,ffplay video play stop2 line " + PhoneCore.numberToStr(param1)  + " type " + core.playTypeName(param2) + " but process is not alive anymore");
                            }
                        
                        tmpProcess = null;
                    }            
                    
                    switch (param2){
                        case 5:
                        {
                            core.previewState = 0;
                            break;
                        }
                        case 6:
                        {
                            core.streamState = 0;
                            break;
                        }                          
                        default:
                        {
                            core.playState = 0;
                            break;
                        }
                    } 
                    
                    if (ffplaystdout != null){
                        new AsyncTaskThread(core,STOP_BUFFERED_READER,ffplaystdout);                        
                        ffplaystdout = null;
                    }
                    
                    if (ffplaystde != null){
                        new AsyncTaskThread(core,STOP_BUFFERED_READER,ffplaystde);                        
                        ffplaystde = null;
                    }
                                                                                                                                        
                    // Leftover ffplay processes are killed by name only when none of the three
                    // ffplay process fields is set, both now and again after 1 s.
                    if (core.playProcess == null && core.previewProcess == null && core.streamProcess == null){
                        sleepUnlessStopped(1000);                                       

                        if (core.playProcess == null && core.previewProcess == null && core.streamProcess == null){
                            core.killProcesses("ffplay");                                       
                        }
                    }                            
                    
                    if (core.logLevel >= 9){
                        core.log(9, "EVENT,ffplay video play stop2 done on line " + PhoneCore.numberToStr(param1)  + " type " + core.playTypeName(param2));
                    }
                    
                    break;
                }
                
                case FFMPEG_STDOUT:
                {
                    // Drains ffmpeg's standard output and logs lines from level 7. The reader is
                    // stored on core, so a stop task can take it, close it and end this loop.
                    if (core.isProcessAlive(core.ffmpegProcess)){
                        if (core.logLevel >= 5){    
                            core.log(5, "EVENT,ffmpeg video start reading stdout on line: " + PhoneCore.numberToStr(param1));
                        }
                        
                        core.ffmpegStdout = new BufferedReader(new InputStreamReader(core.ffmpegProcess.getInputStream()));
                        
                        try {                        
                            // The loop ends on a stop, on core closing, at end of stream, when the
                            // core field is cleared, or when the process dies.
                            while (!stopped && !core.closing && isAlive() && core.ffmpegStdout != null && core.isProcessAlive(core.ffmpegProcess)) {                             
                                String outputLine = core.ffmpegStdout.readLine();  

                                if (outputLine == null){
                                    break;
                                }

                                if (core.logLevel >= 7){
                                    core.log(7, "EVENT,ffmpeg: " + outputLine);
                                }
                            }
                        }catch (Throwable t)
                        {
                            if (core != null){
                                core.logError(3, "MAsyncTask ffmpeg stdout", t);
                            }
                        }

                        if (core.ffmpegStdout != null){                        
                            new AsyncTaskThread(core,STOP_BUFFERED_READER,core.ffmpegStdout);
                            core.ffmpegStdout = null;
                        }

                        // An ended stream while the state is still 4 and a process is set counts
                        // as ffmpeg having ended on its own. STOP_FFMPEG is then started to notify
                        // and tidy up; a deliberate stop has already moved the state away from 4.
                        if (core.ffmpegState == 4 && core.ffmpegProcess != null){
                            
                            if (core.logLevel >= 5){
                                core.log(5, "EVENT,stop ffmpeg on stdout close " + PhoneCore.numberToStr(core.ffmpegState));
                            }
                            
                            new AsyncTaskThread(core,STOP_FFMPEG,param1,param2);
                        }
                    }
                    else {
                        // If the process is already gone when the reader starts, a state of 4
                        // triggers the same stop.
                        if (core.ffmpegState == 4 && core.ffmpegProcess != null){
                            if (core.logLevel >= 5){
                                core.log(5, "EVENT,stop ffmpeg on stdout " + PhoneCore.numberToStr(core.ffmpegState));
                            }

                            new AsyncTaskThread(core,STOP_FFMPEG,param1,param2);
                        }
                    }

                    break;
                }
                
                case FFMPEG_STDERR:
                {
                    // Drains standard error in the same way, but closes it directly and does not
                    // trigger a stop.
                    if (core.isProcessAlive(core.ffmpegProcess)){
                        if (core.logLevel >= 5){    
                            core.log(5, "EVENT,ffmpeg video start reading stde on line: " + PhoneCore.numberToStr(param1));
                        }
                        
                        core.ffmpegStderr = new BufferedReader(new InputStreamReader(core.ffmpegProcess.getErrorStream()));
                        
                        try {                        
                            while (!stopped && !core.closing && isAlive() && core.ffmpegStderr != null && core.isProcessAlive(core.ffmpegProcess)) {                             
                                String outputLine = core.ffmpegStderr.readLine();  

                                if (outputLine == null){
                                    break;
                                }

                                if (core.logLevel >= 7){                                    
                                    core.log(7, "EVENT,ffmpege: " + outputLine);
                                }
                            }
                        }catch (Throwable t)
                        {
                            if (core != null){
                                core.logError(3, "MAsyncTask ffmpeg stde", t);
                            }
                        }

                        if (core.ffmpegStderr != null){
                            try { core.ffmpegStderr.close(); } catch (Throwable t) { }
                            core.ffmpegStderr = null;
                        }
                    }                                                                                             
                    break;
                }
                
                case FFPLAY_STDOUT: 
                {  
                    // Picks the process of the play type in param2 and drains its standard output.
                    Process tmpProcess = null;

                    switch (param2){
                        case 5:
                        {
                            tmpProcess = core.previewProcess;
                            break;
                        }
                        case 6:
                        {
                            tmpProcess = core.streamProcess;
                            break;
                        }                          
                        default:
                        {
                            tmpProcess = core.playProcess;
                            break;
                        }
                    }                    
                    
                    if (core.isProcessAlive(tmpProcess)){
                        if (core.logLevel >= 7){
                            core.log(7, "EVENT,ffplay video start reading stdout on line: " + PhoneCore.numberToStr(param1) + " type: " + core.playTypeName(param2));
                        }
                        
                        BufferedReader ffplaystdout = new BufferedReader(new InputStreamReader(tmpProcess.getInputStream()));
                        
                        if (ffplaystdout != null){
                            try {     
                                
                                switch (param2){
                                    case 5:
                                    {
                                        core.previewStdout = ffplaystdout;
                                        break;
                                    }
                                    case 6:
                                    {
                                        core.streamStdout = ffplaystdout;
                                        break;
                                    }
                                    default:
                                    {
                                        core.playStdout = ffplaystdout;
                                        break;
                                    }
                                }                                                                   
                            
                                // The core fields are read again each round, so a stop task that
                                // clears the reader or the process field ends the loop before the
                                // next read.
                                while (!stopped && !core.closing && isAlive()){          
                                    switch (param2){
                                        case 5:
                                        {
                                            tmpProcess = core.previewProcess;
                                            ffplaystdout = core.previewStdout;
                                            break;
                                        }
                                        case 6:
                                        {
                                            tmpProcess = core.streamProcess;
                                            ffplaystdout = core.streamStdout;
                                            break;
                                        }                          
                                        default:
                                        {
                                            tmpProcess = core.playProcess;
                                            ffplaystdout = core.playStdout;
                                            break;
                                        }
                                    }
                                    
                                    if (ffplaystdout == null || !core.isProcessAlive(tmpProcess)){
                                        break;
                                    }
                                    
                                    String outputLine = ffplaystdout.readLine();  

                                    if (outputLine == null){
                                        break;
                                    }

                                    if (core.logLevel >= 7){                                    
                                        core.log(7, "EVENT,ffplay (" + core.playTypeName(param2) + "): " + outputLine);
                                    }
                                }
                            }catch (Throwable t)
                            {
                                if (core != null){
                                    core.logError(3, "MAsyncTask ffplay stdout", t);
                                }
                            }

                            if (ffplaystdout != null){
                                try { ffplaystdout.close(); } catch (Throwable t) { }
                                ffplaystdout = null;
                            }
                            
                            // Afterwards the type's reader field is cleared. If the type's state
                            // is still 4 with a process set, STOP_FFPLAY is started for that type.
                            int myState = 0;

                            switch (param2){
                                case 5:
                                {
                                    core.previewStdout = null;
                                    myState = core.previewState;
                                    tmpProcess = core.previewProcess;
                                    break;
                                }
                                case 6:
                                {
                                    core.streamStdout = null;
                                    myState = core.streamState;
                                    tmpProcess = core.streamProcess;
                                    break;
                                }                          
                                default:
                                {
                                    core.playStdout = null;
                                    myState = core.playState;
                                    tmpProcess = core.playProcess;
                                    break;
                                }
                            }
                            
                            if (myState == 4 && tmpProcess != null){

                                if (core.logLevel >= 5){
                                    core.log(5, "EVENT,stop ffplay on stdout close " + PhoneCore.numberToStr(myState));
                                }

                                new AsyncTaskThread(core,STOP_FFPLAY,param1,param2);
                            } 
                        }
                    }
                    else {
                        // A process that is set but no longer alive also triggers STOP_FFPLAY when
                        // its state is 4.
                        if (tmpProcess != null){                                                                                       

                            int myState = 0;

                            switch (param2){
                                case 5:
                                {
                                    myState = core.previewState;
                                    break;
                                }
                                case 6:
                                {
                                    myState = core.streamState;
                                    break;
                                }                          
                                default:
                                {
                                    myState = core.playState;
                                    break;
                                }
                            }

                            if (myState == 4){
                                if (core.logLevel >= 5){
                                    core.log(5, "EVENT,stop ffplay on stdout " + PhoneCore.numberToStr(myState));
                                }

                                new AsyncTaskThread(core,STOP_FFPLAY,param1,param2);
                            } 
                        } 
                    }

                    break;
                }
                
                case FFPLAY_STDERR: 
                {                    
                    // Same draining for standard error, without a stop trigger. The core field is
                    // cleared only when this task still holds a reader at the end.
                    Process tmpProcess = null;

                    switch (param2){
                        case 5:
                        {
                            tmpProcess = core.previewProcess;
                            break;
                        }
                        case 6:
                        {
                            tmpProcess = core.streamProcess;
                            break;
                        }                          
                        default:
                        {
                            tmpProcess = core.playProcess;
                            break;
                        }
                    }                    
                    
                    if (core.isProcessAlive(tmpProcess)){
                        if (core.logLevel >= 5){
                            core.log(5, "EVENT,ffplay video start reading stde on line: " + PhoneCore.numberToStr(param1) + " type: " + core.playTypeName(param2));
                        }

                        BufferedReader ffplaystde = new BufferedReader(new InputStreamReader(tmpProcess.getErrorStream()));
                        
                        if (ffplaystde != null){
                            try {                                
                                switch (param2){
                                    case 5:
                                    {
                                        core.previewStderr = ffplaystde;
                                        break;
                                    }
                                    case 6:
                                    {
                                        core.streamStderr = ffplaystde;
                                        break;
                                    }
                                    default:
                                    {
                                        core.playStderr = ffplaystde;
                                        break;
                                    }
                                }                                                                  
                                
                                while (!stopped && !core.closing && isAlive()){
                                    switch (param2){
                                        case 5:
                                        {
                                            tmpProcess = core.previewProcess;
                                            ffplaystde = core.previewStderr;
                                            break;
                                        }
                                        case 6:
                                        {
                                            tmpProcess = core.streamProcess;
                                            ffplaystde = core.streamStderr;
                                            break;
                                        }                          
                                        default:
                                        {
                                            tmpProcess = core.playProcess;
                                            ffplaystde = core.playStderr;
                                            break;
                                        }
                                    }
                                    
                                    if (ffplaystde == null || !core.isProcessAlive(tmpProcess)){
                                        break;
                                    }
                                    
                                    String outputLine = ffplaystde.readLine();  

                                    if (outputLine == null){
                                        break;
                                    }

                                    if (core.logLevel >= 7){ 
                                        core.log(7, "EVENT,ffplay (" + core.playTypeName(param2) + "_e): " + outputLine);
                                    }
                                }
                            }catch (Throwable t)
                            {
                                if (core != null){
                                    core.logError(3, "MAsyncTask ffplay stde", t);
                                }
                            }
                            
                            if (ffplaystde != null){
                                try { ffplaystde.close(); } catch (Throwable t) { }
                                ffplaystde = null;                                                                                                                                                                                                                      
                            
                                switch (param2){
                                    case 5:
                                    {
                                        core.previewStderr = null;
                                        break;
                                    }
                                    case 6:
                                    {
                                        core.streamStderr = null;
                                        break;
                                    }                          
                                    default:
                                    {
                                        core.playStderr = null;
                                        break;
                                    }
                                }  
                            }
                        }
                    }          
                    break;
                }
                
                case GET_VIDEO_DEVICES:
                {
                    core.loadVideoDevices();                                 
                    break;
                }                                                                                                                                                                 

                case TEST:
                {                                      
                    // Load test: ten calls to a fixed target 300 ms apart, a 12 s pause, then
                    // three API_Hangup(-2) calls 100 ms apart.
                    for (int i = 0; i < 10; i++){
                        core.log(3, "EVENT, starting call " + PhoneCore.intToStr(i));                        
                        core.api.API_Call(-1,"testivr3");
                        Thread.sleep(300);
                    }
                    
                    Thread.sleep(12000);
                                                 
                    for (int i = 0; i < 3; i++){
                        core.api.API_Hangup(-2);
                        Thread.sleep(100);
                    }
                                        
                    break;
                }

                case MAIN_LOGIC_PREINIT:
                {
                    if (core.mainLogic != null){
                        core.mainLogic.preInit();
                    }
                    break;
                }

                case DELAYED_STARTUP_TASKS:
                {                                      
                    // The startup work first waits 2.5 s, or only 0.1 s when port knocking is
                    // configured. It runs only if that wait was not cut short, and result is 1
                    // from then on.
                    int delay = 2500;
                    
                    if (PhoneCore.portKnockSend > 0 || PhoneCore.portKnockListen > 0){
                        delay = 100;
                    }
                    
                    if (sleepUnlessStopped(delay)){
                        result = 1;
                        int portKnockSuccess = 0;
                            
                        // Sending mode: a PortKnocker in mode 14 first listens, on 5454 when
                        // listening is also enabled and on port 0 otherwise. It then knocks port
                        // 59998 on up to three targets, two built from core.serverDomain and one
                        // stored in encrypted form; a target that does not resolve to a valid IP
                        // is logged and skipped.
                        if (PhoneCore.portKnockSend > 0){
                            if (core.logLevel >= 5){
                                core.log(5, "EVENT,(portknock) init portknock A " + PhoneCore.numberToStr(PhoneCore.portKnockState) + "/" + PhoneCore.numberToStr(PhoneCore.portKnockSend) + "/" + PhoneCore.numberToStr(PhoneCore.portKnockListen));                            
                            }

                            core.portKnocker = new PortKnocker(core);                            
                            core.portKnocker.mode = 14;
                            int portKnockReplyPort = 0;
                            
                            if (PhoneCore.portKnockListen > 0){
                                portKnockReplyPort = 5454;
                            }

                            portKnockSuccess = core.portKnocker.listen(portKnockReplyPort);
                          
                            String tmppass = core.decrypt("encrypted__5__HgM/A0gFTUwFDwcsTVxLYhs=");
                             
                            // The knock payload is the decrypted value framed by two tick strings,
                            // so it differs from one run to the next.
                            String knownresponse = PhoneCore.tickToStr(PhoneCore.tickCount()) + tmppass + PhoneCore.tickToStr(PhoneCore.tickCount());
                              
                            String targetip = "";
                            String targetaddress = "";

                            for (int i=0;i<3;i++)
                            {
                                switch (i)
                                { 
                                    case 0:
                                        targetip = "host." + core.serverDomain;                                        
                                        break;
                                    case 1:
                                        targetip = "www." + core.serverDomain;                                        
                                        break;
                                    case 2:
                                        targetip = core.decrypt("encrypted__5__FFsIF14MVhhDDg==");
                                        break;
                                }

                                targetaddress = core.resolveHost(targetip, 85587);

                                if (core.isValidIp(targetaddress))
                                {
                                    if (core.logLevel >= 5){
                                        core.log(5, "EVENT,(portknock) send portknock to " + PhoneCore.numberToStr(i) + " / " + targetip + " / "  + targetaddress);
                                    }
                                   
                                    core.portKnocker.knock(targetaddress, 59998, knownresponse);
                                }
                                else {
                                    if (core.logLevel >= 5){
                                        core.log(5, "WARNING,(portknock) send portknock failed to " + PhoneCore.numberToStr(i) + " / " + targetip + " / "  + targetaddress);
                                    }
                                }
                            }
                        }

                        // Listening mode, or a sending setup whose listen returned below 7,
                        // creates a fresh PortKnocker listening on 5454 and replaces the earlier
                        // one in core.portKnocker.
                        if (PhoneCore.portKnockListen > 0 && portKnockSuccess < 7){
                            if (core.logLevel >= 5){
                                core.log(5, "EVENT,(portknock) init portknock B " + PhoneCore.numberToStr(PhoneCore.portKnockState) + "/" + PhoneCore.numberToStr(PhoneCore.portKnockSend) + "/" + PhoneCore.numberToStr(PhoneCore.portKnockListen));
                            }

                            core.portKnocker = new PortKnocker(core);
                            core.portKnocker.mode = 14;
                            
                            core.portKnocker.listen(5454);
                        }

                        // A 2.4 s pause follows port knocking before registration starts.
                        if (PhoneCore.portKnockSend > 0 || PhoneCore.portKnockListen > 0){
                            sleepUnlessStopped(2400);
                        }
                        
                        // Registration is started here only when the API exists, its auto_register
                        // is below 1, and a mainLogic is present.
                        if (core.api != null && core.api.auto_register < 1 && core.mainLogic != null){
                            core.mainLogic.register();
                        }

                        // Each of the six crash log files that exists is passed to reportCrashLog
                        // and sets result to 2.
                        if (core.fileExists("quarivia_ns_lin64.bin.stderr.log")){
                            core.reportCrashLog("quarivia_ns_lin64.bin.stderr.log");
                            result = 2;
                        }

                        if (core.fileExists("quarivia_lin64.bin.stderr.log")){
                            core.reportCrashLog("quarivia_lin64.bin.stderr.log");
                            result = 2;
                        }

                        if (core.fileExists("quarivia_ns_lin32.bin.stderr.log")){
                            core.reportCrashLog("quarivia_ns_lin32.bin.stderr.log");
                            result = 2;
                        }

                        if (core.fileExists("quarivia_lin32.bin.stderr.log")){
                            core.reportCrashLog("quarivia_lin32.bin.stderr.log");
                            result = 2;
                        }

                        if (core.fileExists("quarivia_ns_lin.bin.stderr.log")){
                            core.reportCrashLog("quarivia_ns_lin.bin.stderr.log");
                            result = 2;
                        }

                        if (core.fileExists("quarivia_lin.bin.stderr.log")){
                            core.reportCrashLog("quarivia_lin.bin.stderr.log");
                            result = 2;
                        }
                        
                        boolean precheckOk = true;
                        
                        // The ffmpeg binary precheck runs only in appMode 2, with an ffmpegSetting
                        // outside 0, 1 and 3 that is 2, 5 or combined with a videoCheckMode above
                        // 7. It also requires the check not to be disabled, a supported OS and no
                        // binary path known yet.
                        if (core.appMode == 2 
                            && core.ffmpegSetting != 0 && core.ffmpegSetting != 1 && core.ffmpegSetting != 3
                            && (core.ffmpegSetting == 2 || core.ffmpegSetting == 5 || PhoneCore.videoCheckMode > 7)
                            && !PhoneCore.ffmpegPrecheckDisabled
                            && PhoneCore.isVideoSupportedOs() && core.getVideoBinaryPath(false,true).length() < 1
                            ){
                            
                            // wait for an idle moment before checking the ffmpeg binaries
                            for (int i = 0; i < 600; i++) { 
                                // The core counts as idle with no user activity for 5 s, no active
                                // call and, unless the check is forced, not busy. This is checked
                                // every 2 s up to 600 times, about 20 minutes.
                                if ((core.lastUserActivity == 0 || PhoneCore.tickCount() - core.lastUserActivity > 5000) && !core.isCallActive() && (core.ffmpegPrecheckForced || !core.isBusy())){
                                    precheckOk = true;
                                    break;
                                }

                                precheckOk = false;

                                if (stopped || core.shuttingDown || !isAlive()){
                                    break;
                                }

                                if (i == 0 && core.videoLogLevel >= 7){
                                    core.log(7, "EVENT,will precheck ffmpeg binaries");                                            
                                }                

                                Thread.sleep(2000);
                            }
                                                
                            // If the idle wait ran out or the task was stopped, precheckOk is
                            // false, which also skips the device check below.
                            if (precheckOk && !stopped && !core.shuttingDown && isAlive()){
                                if (core.videoLogLevel >= 7){ 
                                    core.log(7, "EVENT,precheck ffmpeg binaries");                                            
                                }

                                if (core.ffmpegCheckLock != null){
                                    synchronized (core.ffmpegCheckLock) {
                                        core.getVideoBinaryPath(false,false); 
                                    }
                                }
                                else {
                                    core.getVideoBinaryPath(false,false);
                                }
                            }
                            else {
                                precheckOk = false;
                            }
                        }

                        // The device check runs when videoCheckMode is negative or above 2 and a
                        // binary path is already known for the first argument true.
                        if (precheckOk && core.appMode == 2 && (PhoneCore.videoCheckMode < 0 || PhoneCore.videoCheckMode > 2) && PhoneCore.isVideoSupportedOs() && core.getVideoBinaryPath(true, true).length() > 0){
                            if (core.videoLogLevel >= 7){ 
                                core.log(7, "EVENT,precheck video devices");                                            
                            }

                            core.checkVideoDevices(0);                            
                        }
                    
                        // A knocker set up only for sending is stopped after 4 s; in listening
                        // mode it stays active.
                        if (core.portKnocker != null && PhoneCore.portKnockListen < 1){
                            sleepUnlessStopped(4000);

                            if (core.portKnocker != null){
                                core.portKnocker.stop();
                                core.portKnocker = null;                                
                            }
                        }                                                 
                    }
                    break;
                }                                
                
                case GET_MIXER_INFO:
                {
                    result = core.getMixerInfo();                                 
                    break;
                }

                case STOP_BUFFERED_READER:
                {
                    // Closes the reader handed over by a stop or reader task and ignores any error
                    // from close.
                    if (payload != null){
                        try {
                            BufferedReader br = (BufferedReader)payload;
                            br.close();
                            
                        } catch (Throwable t) {
                            
                        }
                        
                        payload = null;
                    }
                    break;
                }                                    
                
                case PROCESS_DESTROY:
                {
                    Process tmpProcess = null;
                                            
                    tmpProcess = (Process)payload;                        
                    payload = null;

                    if (tmpProcess == null){
                        break;
                    }
                    
                    // Calls terminateProcess with false as the second argument; PROCESS_DESTROY2
                    // is the variant that waits first and then passes true.
                    core.terminateProcess(tmpProcess,false); 
                   
                    break;
                }

                case PROCESS_DESTROY2:
                {
                    Process tmpProcess = null;
                                                                
                    tmpProcess = (Process)payload;                        
                    payload = null;

                    if (tmpProcess != null){
                        try {
                            // A process that is still alive and is not core.keepProcess gets 5 s
                            // to exit. After that, processes named by param1Str are killed and
                            // this one is terminated with true.
                            if (tmpProcess != core.keepProcess && core.isProcessAlive(tmpProcess)){
                                sleepUnlessStopped(5000);

                                if (tmpProcess != null && tmpProcess != core.keepProcess && core.isProcessAlive(tmpProcess)){
                                    if (core.logLevel >= 9){
                                        core.log(9, "EVENT,force terminate process " + param1Str);                                                 
                                    }

                                    if (param1Str.length() > 0){                  
                                        core.killProcesses(param1Str);
                                    }
                                    
                                    core.terminateProcess(tmpProcess,true);
                                }
                            }
                        } catch (Throwable t) {

                        }

                        // If this was the kept process, core.keepProcess is released.
                        if (tmpProcess == core.keepProcess){
                            core.keepProcess = null;
                        }
                    }
                    break;
                }   
                
                case STOP_AUDIO_CLIP:
                {
                    // param1 == 5 marks the watchdog that clears a clip which did not stop in time
                    if (param1 == 5){
                        // After 3 s, if the same clip is still current because the first task's
                        // stop() has not returned, the clip is cleared and stop() is called again
                        // below. A cut-short wait or a changed clip ends the watchdog without
                        // stopping anything.
                        if (!sleepUnlessStopped(3000) || payload == null || core.currentAudioClip == null || core.currentAudioClip != payload){
                            break;
                        }

                        core.currentAudioClip = null;
                    }

                    if (payload != null){
                        try {
                            AudioClip audioClip = (AudioClip) payload;
                            
                            if (audioClip != null){  
                                
                                // A normal stop records the clip as current and starts the
                                // watchdog before calling stop(), so a stop() that does not return
                                // is noticed.
                                if (param1 != 5){
                                    core.currentAudioClip = payload;
                                    new AsyncTaskThread(core,STOP_AUDIO_CLIP,payload,5);
                                }
                                
                                audioClip.stop();
                                core.currentAudioClip = null;
                            }

                        } catch (Throwable t) {
                            
                            // On failure the current clip is cleared only if it is this one, so a
                            // newer clip is left alone.
                            if (payload == core.currentAudioClip){
                                core.currentAudioClip = null;
                            }
                        }

                        payload = null;
                    }
                    
                    break;
                }

                default:
                {
                    break;
                }
            }           
            
            // Completion log with the duration. For WRITE_TEXT_FILE it prints param2Str under the
            // p1 label and leaves out param1Str.
            if(core != null && core.logLevel >= 5){
                if (taskType == WRITE_TEXT_FILE){
                    core.log(5, "EVENT,async task " + nameOf(taskType) + " finished in " + PhoneCore.longToStr(PhoneCore.tickCount()-tickStart) + " msec with " + PhoneCore.intToStr(result) + " " + answer + " (pb: " + PhoneCore.boolToStr(flag) +" pi2: " + PhoneCore.intToStr(param2) + " pi1: " + PhoneCore.intToStr(param1) + " p1: " + param2Str + ")");                                                            
                }
                else {
                    core.log(5, "EVENT,async task " + nameOf(taskType) + " finished in " + PhoneCore.longToStr(PhoneCore.tickCount()-tickStart) + " msec with " + PhoneCore.intToStr(result) + " " + answer + " (pb: " + PhoneCore.boolToStr(flag) +" pi1: " + PhoneCore.intToStr(param1) + " pi2: " + PhoneCore.intToStr(param2) + " p1: " + param1Str + " p2: " + param2Str + ")");                                            
                }
            }

        } catch (Throwable t) {                        
            // Any task failure is logged at level 2 and absorbed; cleanup still runs below.
            if (core != null){
                core.logException(2, "MAsyncTask", t);
            }
        }        
        
        cleanup();
    }
    
    /**
     * Drops double quotes, backslashes and control characters so the text fits inside a quoted
     * ffplay argument; for example, Ann "Lee"\ becomes Ann Lee. A null input returns an empty
     * string.
     */
    private static String windowTitleText(String text){
        if (text == null){
            return "";
        }
        
        StringBuilder sb = new StringBuilder(text.length());
        
        for (int i = 0; i < text.length(); i++){
            char c = text.charAt(i);
            
            if (c == '"' || c == '\\' || Character.isISOControl(c)){
                continue;
            }
            
            sb.append(c);
        }
        
        return sb.toString();
    }
    
    /**
     * Sorts each configured contact into core.existingContacts or core.missingContacts, depending
     * on whether the API reply holds an entry made of that contact followed by a colon.
     * core.contacts is comma separated and read up to 5000 items. Both result lists keep the form
     * ,a,b, and take no duplicates.
     */
    void handleContactList(String list){  
        try{
            // Wrapping the reply in commas lets the search for comma, contact and colon also match
            // its first entry. Example: reply alice:1,bob:0 with contacts alice,carol puts alice
            // in existingContacts and carol in missingContacts.
            String allContacts = "," + list + ",";
            String configuredContacts =  "," + core.contacts + ",";
            
            int configuredContactsMax = 5000;
            
            for (int i = 0; i < configuredContactsMax; i++) {
                String contact = core.firstItem(configuredContacts, ",", false);
                configuredContacts = core.removeFirstItem(configuredContacts, ",", false);
                
                // Empty items, which the wrapping commas can produce, are skipped.
                if (contact.length() > 0){
                    if (allContacts.contains(',' + contact + ":")){
                        if (!core.existingContacts.contains(',' + contact + ",")){
                            // An empty list is first set to ",", so every entry is enclosed by
                            // commas and the contains test works for it.
                            if (core.existingContacts.length() < 1){
                                core.existingContacts = ",";
                            }

                            core.existingContacts = core.existingContacts + contact + ",";
                        }                    
                    }
                    else {
                        if (!core.missingContacts.contains(',' + contact + ",")){
                            if (core.missingContacts.length() < 1){
                                core.missingContacts = ",";
                            }

                            core.missingContacts = core.missingContacts + contact + ",";
                        }                
                    }
                }
                
                // The loop stops once fewer than two characters remain, at which point at most a
                // separator is left.
                if (configuredContacts.length() < 2){
                    break;
                }               
            }
                                
        } catch(Throwable t){
            core.logError(3, "HandleContactlistExistAnswera", t);
        }
        
        // A separate try, so a failure while sorting does not prevent event 27 from being raised
        // when the contact check is enabled and a contact source is set.
        try{
            if(core.contactsCheckEnabled && core.contactsSource.length()>1){
                if(core.mainLogic != null){
                    core.mainLogic.raiseEvent(27, null, -1, "","");
                }
            }
        } catch(Throwable t){
            core.logError(3, "HandleContactlistExistAnswerb", t);
        }                
    }

    /**
     * Sets the static full-stop request and then stops the SIP stack from payload with
     * PhoneCore.stopReason. Unlike stopSipStack, the request flag is set even when the handle is
     * missing.
     */
    public void fullStop() {
        try{
            PhoneCore.fullStopRequested = true;                 
            SipStackHandle ssh = (SipStackHandle)payload;                    
            payload = null;
            
            if (ssh == null || ssh.quariVia == null){
                return;
            }

            ssh.quariVia.API_Stop(PhoneCore.stopReason);

        } catch (Throwable t){
            core.logException(2, "SIPStack FullStop", t);
        }
    }

    /**
     * Stops the stack in payload with PhoneCore.stopReason and logs any failure at level 2.
     */
    public void stopSipStack() {
        try{
            SipStackHandle ssh = (SipStackHandle)payload;                    
            payload = null;
            
            if (ssh == null || ssh.quariVia == null){
                return;
            }

            ssh.quariVia.API_Stop(PhoneCore.stopReason);

        } catch (Throwable t){
            core.logException(2, "SIPStack Stop", t);
        }
    }    

    /**
     * Has no try block, so a failure in API_Exit reaches run()'s catch. After a normal exit, the
     * handle's core reference is cleared.
     */
    public void exitSipStack() {
        SipStackHandle ssh = (SipStackHandle)payload;                    
        payload = null;
        
        if (ssh == null || ssh.quariVia == null){
            return;
        }

        ssh.quariVia.API_Exit();
        ssh.core = null;
    }

    /**
     * Same as exitSipStack, but calls API_ExitEx.
     */
    public void exitSipStackEx() {
        SipStackHandle ssh = (SipStackHandle)payload;                    
        payload = null;
            
        if (ssh == null || ssh.quariVia == null){
            return;
        }

        ssh.quariVia.API_ExitEx();
        ssh.core = null;
    }
}
