/*
 * Runs in a child process: it starts the launcher with the given arguments, then runs the one case
 * the call property picks, printing RESULT, STAT or similar lines for the tests to search. Most
 * cases end with CALLS DONE and exit 0; multicastfail prints CALLS DONE and returns without
 * exiting.
 */
package app.boot;

import java.io.File;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the launcher as Boot.main does, then makes the application's calls into it that the
 * "call" property names, printing what they give.
 */
class AppCalls {
    public static void main(String[] args) throws Exception {
        Boot.startServer(args, true);
        Boot boot = Boot.getInstance();
        switch (System.getProperty("call")) {
            case "scripts":
                ArrayList files = new ArrayList(List.of("notes.txt"));
                for (String code : System.getProperty("codes").split(",")) {
                    int c = Integer.parseInt(code);
                    // Code 205 gets a JVM option string, every other code the file list; the
                    // written script is copied to script<code> so the next code's script does not
                    // overwrite it.
                    Boot.writeUpdateScript(c, c == 205 ? "-Xmx256m" : files);
                    // In dummy mode the script is read from the install folder, otherwise from the
                    // temp folder.
                    File script = Boot.isDummyMode() ? new File(Boot.installDir, "doupdate.sh") : new File(Boot.baseDir, "doupdate.sh");
                    Files.copy(script.toPath(), new File(Boot.installDir, "script" + code).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                break;
            case "preload":
                boot.preloadClasses(boot.getPrefix() + Boot.CLASSES_TO_PRELOAD_KEY);
                boot.removeLoadedClass("px.pdk.screen.ServerAnswers");
                break;
            case "hungerror":
                // A call that fails on the server first, then as hung
                try {
                    // Function 14 on port 2133 with this parameter fails on the server; with no
                    // break, control then falls into the hung case.
                    PxTcpClientServer.callFunctionOnPort(PxComponentPc.getLoadBalancer(), 14, "no list", 2133);
                } catch (Exception e) {
                    System.out.println("FAILED " + e.getMessage());
                }
            case "hung":
                String ip = PxComponentPc.getLoadBalancer().getIp();
                boot.initAppServer(new PxComponentPc(3, ip, ip, ip));
                // A real channel to port 2133 stands for the call; the pooled socket is marked in
                // use, sending, and last used 61 seconds ago, just past one minute.
                SocketChannel channel = SocketChannel.open(new InetSocketAddress("127.0.0.1", 2133));
                PooledSocket busy = new PooledSocket("127.0.0.1", 2133, channel);
                busy.inUse = true;
                busy.state = PooledSocket.STATE_SENDING;
                busy.lastUsedMillis = System.currentTimeMillis() - 61000;
                boot.setBusySocketChannelInfo(busy);
                System.out.println("RESULT " + boot.checkHungTcp("call 1") + " open " + channel.isOpen());
                break;
            case "crcs":
                // Backslash-separated names: the first is a class the server holds in fp, the
                // second one it does not.
                ArrayList names = new ArrayList(List.of("px\\pdk\\screen\\BootGo.class", "px\\pdk\\screen\\None.class"));
                ArrayList got = boot.requestFileCrcs(names, new ArrayList(List.of(Long.valueOf(0), Long.valueOf(0))));
                System.out.println("RESULT " + List.of(got.get(0) instanceof byte[], got.get(1) != null));
                break;
            case "failover":
                boolean moved = Boot.failOverToSecondary();
                System.out.println("RESULT " + moved + " " + PxComponentPc.getLoadBalancer().getIp() + " "
                        + PxComponentPc.getAnAppServer().getIp());
                break;
            case "stats":
                // Each save adds one record; the loop prints both, and the second loadAll shows
                // how many remain.
                new DownloadStats("notes.txt", 5, "127.0.0.1", 1, 2).save();
                new DownloadStats("boot.jaz", 7, "127.0.0.1", 3, 4).save();
                for (Object o : DownloadStats.loadAll()) {
                    DownloadStats d = (DownloadStats) o;
                    System.out.println("STAT " + d.getFileName() + " " + d.getFileSize() + " " + d.getIpAddressSource()
                            + " " + d.getMillisStarted() + " " + d.getMillisEnded());
                }
                System.out.println("LEFT " + DownloadStats.loadAll().size());
                break;
            case "multicastfail":
                // The application's packet handler fails on every packet.
                boot.addTcpHandler(new MulticastListener() {
                    // Throws for every packet, so the launcher's handling of a failing handler can
                    // be seen in the output.
                    public void connectTo(InetAddress from, byte[] data, int length) {
                        throw new IllegalStateException("bad packet from " + from);
                    }
                });
                System.out.println("CALLS DONE");
                // No System.exit here, so the process runs on with the handler installed.
                return;
            default:
                break;
        }
        System.out.println("CALLS DONE");
        System.exit(0);
    }
}
