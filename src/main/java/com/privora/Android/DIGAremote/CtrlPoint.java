/*
 * Extends the UPnP library's ControlPoint and, in the constructor, registers itself as the
 * listener for SSDP notifications, search responses and event notifications, so all three
 * callbacks arrive on this one object. Each callback only formats the packet or event fields into
 * one line and passes it to printConsole, which writes it to the debug log; nothing is stored or
 * forwarded. The constructor also switches the library's own Debug output off.
 */
package com.privora.Android.DIGAremote;

import com.zennolor.avc.diga.digaplayer.Log;

import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.device.NotifyListener;
import org.cybergarage.upnp.device.SearchResponseListener;
import org.cybergarage.upnp.event.EventListener;
import org.cybergarage.upnp.ssdp.SSDPPacket;
import org.cybergarage.util.Debug;

public class CtrlPoint extends ControlPoint implements NotifyListener, EventListener, SearchResponseListener {

    private static final String TAG = "DIGAremote-CtrlPoint";

    public static int DEFAULT_WIDTH = 640;
    public static final int DEFAULT_HEIGHT = 480;

    //////////////////////////////////////////////
    //  Constructor
    //////////////////////////////////////////////

    public CtrlPoint() {
        super();
        addNotifyListener(this);
        addSearchResponseListener(this);
        addEventListener(this);

        Debug.off();
        Debug.message("Debug.off");
    }

    public void printConsole(String str) {
        // Prefixing the empty string makes a null str log as the text null instead of passing null
        // to Log.d.
        Log.d(TAG, "" + str);
    }

    //////////////////////////////////////////////
    //  NotifyListener
    //////////////////////////////////////////////

    @Override
    public void deviceNotifyReceived(SSDPPacket ssdpPacket) {
        // Every notify packet is printed to standard output in full; only discover, alive and
        // byebye packets also get a log line, checked in that order, and any other kind gets just
        // this print.
        System.out.println(ssdpPacket.toString());
        if (ssdpPacket.isDiscover() == true) {
            printConsole("ssdp:discover : ST = " + ssdpPacket.getST());
        } else if (ssdpPacket.isAlive() == true) {
            // The value labelled uuid is the whole USN header, which can carry more than the UUID
            // itself.
            printConsole("ssdp:alive : " + "uuid = " + ssdpPacket.getUSN() + ", NT = " + ssdpPacket.getNT() +
                    ", location = " + ssdpPacket.getLocation());
        } else if (ssdpPacket.isByeBye() == true) {
            printConsole("ssdp:byebye : " + "uuid = " + ssdpPacket.getUSN() + ", NT = " + ssdpPacket.getNT());
        }
    }

    //////////////////////////////////////////////
    //  SearchResponseListener
    //////////////////////////////////////////////

    @Override
    public void deviceSearchResponseReceived(SSDPPacket ssdpPacket) {
        // Search replies are only logged; their location is not fetched or kept here.
        printConsole("device search res : " +"uuid = " + ssdpPacket.getUSN() + ", ST = " + ssdpPacket.getST() +
                ", location = " + ssdpPacket.getLocation());
    }

    //////////////////////////////////////////////
    //  EventListener
    //////////////////////////////////////////////

    @Override
    public void eventNotifyReceived(String uuid, long seq, String varName, String value) {
        printConsole("event notify : " +
                "uuid = " + uuid + ", seq = " + seq + ", name = " + varName + ", value =" + value);
    }

}
