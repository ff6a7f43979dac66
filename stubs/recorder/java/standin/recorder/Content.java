/* Recorder stand-in (stubs/recorder): a plain replacement for the TV recorder on the home network, for tests and the start. */
package standin.recorder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Recorder stand-in: its content model, read from stubs/recorder/content.txt (see the comments
 * there for the fields). The device fields are public and may be changed while the stand-in runs;
 * every answer is computed from them on each request. A new start reads the file again.
 */
public final class Content {

    /** The recorder itself, as its description and CGIs report it. */
    public static final class Device {
        public String friendlyName;
        public String modelName;
        public String modelDescription;
        public String deviceType = "urn:schemas-upnp-org:device:MediaServer:1";
        public int destination;
        public int bbrVersion;
        public String ippltvVersion;
        public String deviceId;
        public String devicePass;
        public String countryCode;
    }

    public static final class Category {
        public final String id;
        public final String title;
        public final List<Channel> channels = new ArrayList<>();

        Category(String id, String title) {
            this.id = id;
            this.title = title;
        }
    }

    public static final class Channel {
        public final String id, number, name, kind, programme, start, end;

        Channel(String[] f) {
            id = f[1];
            number = f[2];
            name = f[3];
            kind = f[5];
            programme = f[6];
            start = f[7];
            end = f[8];
        }

        public boolean isRadio() {
            return kind.equals("radio");
        }

        /** A data service is listed but not offered for IP playback. */
        public boolean isIpEnabled() {
            return !kind.equals("data");
        }
    }

    public static final class Recording {
        public final String id, bbrContentId, drive, title, recorded, duration, groupId, groupTitle, kind;
        public final int playCount;

        Recording(String[] f) {
            id = f[1];
            bbrContentId = f[2];
            drive = f[3];
            title = f[4];
            recorded = f[5];
            duration = f[6];
            groupId = f[7];
            groupTitle = f[8];
            playCount = Integer.parseInt(f[9]);
            kind = f[10];
        }

        public boolean isRadio() {
            return kind.equals("radio");
        }

        /** Duration in whole seconds, from H:MM:SS. */
        public int seconds() {
            String[] p = duration.split(":");
            return Integer.parseInt(p[0]) * 3600 + Integer.parseInt(p[1]) * 60 + Integer.parseInt(p[2]);
        }

        /** Path of its stream on the media port. */
        public String path() {
            return "/vga/" + bbrContentId;
        }
    }

    public final Device device = new Device();
    public final List<Category> categories = new ArrayList<>();
    public final List<Channel> channels = new ArrayList<>();
    public final List<Recording> recordings = new ArrayList<>();
    /** Streams the recorder refuses: recording or channel ID → the Error.pxn.zennolor.com code it answers (tests set them); a refused channel's live schedule is refused at its create with that code. */
    public final java.util.Map<String, Integer> refusals = new java.util.concurrent.ConcurrentHashMap<>();
    /** The live schedules made since the start (ScheduledRecording), oldest first. */
    public final List<ScheduledRecording.Schedule> schedules = new java.util.concurrent.CopyOnWriteArrayList<>();

    static Content load(Path file, String makerWord) throws IOException {
        Content c = new Content();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "device":
                    c.device.friendlyName = f[1];
                    c.device.modelName = f[2];
                    c.device.modelDescription = makerWord + " Recorder " + f[2];
                    c.device.destination = Integer.parseInt(f[3]);
                    c.device.bbrVersion = Integer.parseInt(f[4]);
                    c.device.ippltvVersion = "IPPLTV/" + f[5];
                    c.device.deviceId = f[6];
                    c.device.devicePass = f[7];
                    c.device.countryCode = f[8];
                    break;
                case "category":
                    c.categories.add(new Category(f[1], f[2]));
                    break;
                case "channel":
                    Channel ch = new Channel(f);
                    c.channels.add(ch);
                    for (Category cat : c.categories) {
                        if (Arrays.asList(f[4].split(",")).contains(cat.id)) {
                            cat.channels.add(ch);
                        }
                    }
                    break;
                case "recording":
                    c.recordings.add(new Recording(f));
                    break;
                default:
                    throw new IOException("unknown line in " + file + ": " + line);
            }
        }
        return c;
    }

    /** The recordings of one group, in file order; the first is the group's top. */
    public List<Recording> group(String groupId) {
        List<Recording> members = new ArrayList<>();
        for (Recording r : recordings) {
            if (r.groupId.equals(groupId)) {
                members.add(r);
            }
        }
        return members;
    }

    /** The recording with this object ID or BBR content ID, or null. */
    public Recording recording(String id) {
        for (Recording r : recordings) {
            if (r.id.equals(id) || r.bbrContentId.equals(id)) {
                return r;
            }
        }
        return null;
    }

    /** The category with this ID, or null. */
    public Category category(String id) {
        for (Category cat : categories) {
            if (cat.id.equals(id)) {
                return cat;
            }
        }
        return null;
    }

    /** The channel with this object ID, or null. */
    public Channel channel(String id) {
        for (Channel ch : channels) {
            if (ch.id.equals(id)) {
                return ch;
            }
        }
        return null;
    }
}
