// Stand-in for the video-meeting SDK: a plain stand-in that lets the app's code run; no video.
package us.zoom.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * The signed-in account's scheduled meetings, kept in MeetingRecords. Each request answers
 * PreMeetingServiceListener later on the main thread.
 */
public class PreMeetingService {

    public enum ScheduleOrEditMeetingError {
        SUCCESS,
        NOT_SIGNED_IN,
        WRONG_PARAMETER,
        MEETING_NOT_FOUND
    }

    private final List<PreMeetingServiceListener> listeners = new ArrayList<>();

    PreMeetingService() {
    }

    /** Posts onListMeeting(0, numbers of the account's meetings, personal meeting first); 1 when signed out. */
    public void listMeeting() {
        String email = ZoomSDK.getInstance().getLoggedInEmail();
        final List<Long> ids = new ArrayList<>();
        if (email != null) {
            for (MeetingItem item : MeetingRecords.hostedBy(email)) {
                ids.add(item.getMeetingNumber());
            }
        }
        final int result = email == null ? 1 : 0;
        post(new Call() {
            @Override
            void run(PreMeetingServiceListener l) {
                l.onListMeeting(result, new ArrayList<>(ids));
            }
        });
    }

    /** A new, unsaved item: starts now, lasts 60 minutes, default time zone. */
    public MeetingItem createScheduleMeetingItem() {
        MeetingItem item = new MeetingItem();
        item.setStartTime(System.currentTimeMillis());
        item.setDurationInMinutes(60);
        item.setTimeZoneId(TimeZone.getDefault().getID());
        return item;
    }

    /**
     * Stores the item as a new meeting hosted by the signed-in account with a new number (also
     * its unique id) and uuid, written into the given item too; then onScheduleMeeting(0, number)
     * follows. Errors return at once with no callback.
     */
    public ScheduleOrEditMeetingError scheduleMeeting(MeetingItem item) {
        String email = ZoomSDK.getInstance().getLoggedInEmail();
        if (email == null) {
            return ScheduleOrEditMeetingError.NOT_SIGNED_IN;
        }
        if (item == null || item.getMeetingTopic() == null || item.getMeetingTopic().trim().isEmpty()) {
            return ScheduleOrEditMeetingError.WRONG_PARAMETER;
        }
        item.setMeetingNumber(0);
        item.setMeetingId(null);
        item.setHostEmail(email);
        item.setPersonalMeeting(false);
        MeetingRecords.save(item);
        final long number = item.getMeetingNumber();
        post(new Call() {
            @Override
            void run(PreMeetingServiceListener l) {
                l.onScheduleMeeting(0, number);
            }
        });
        return ScheduleOrEditMeetingError.SUCCESS;
    }

    /**
     * Stores the changed fields of one of the account's meetings (found by its number); then
     * onUpdateMeeting(0, number) follows. Errors return at once with no callback.
     */
    public ScheduleOrEditMeetingError editMeeting(MeetingItem item) {
        String email = ZoomSDK.getInstance().getLoggedInEmail();
        if (email == null) {
            return ScheduleOrEditMeetingError.NOT_SIGNED_IN;
        }
        if (item == null) {
            return ScheduleOrEditMeetingError.WRONG_PARAMETER;
        }
        MeetingItem stored = ownMeeting(email, item.getMeetingNumber());
        if (stored == null) {
            return ScheduleOrEditMeetingError.MEETING_NOT_FOUND;
        }
        stored.copyEditableFrom(item);
        MeetingRecords.save(stored);
        final long number = stored.getMeetingNumber();
        post(new Call() {
            @Override
            void run(PreMeetingServiceListener l) {
                l.onUpdateMeeting(0, number);
            }
        });
        return ScheduleOrEditMeetingError.SUCCESS;
    }

    /**
     * Removes one of the account's scheduled meetings and returns true; then onDeleteMeeting(0)
     * follows. An unknown number, another account's or the personal meeting: false and
     * onDeleteMeeting(1).
     */
    public boolean deleteMeeting(long meetingUniqueId) {
        MeetingItem stored = ownMeeting(ZoomSDK.getInstance().getLoggedInEmail(), meetingUniqueId);
        final boolean ok = stored != null && !stored.isPersonalMeeting()
                && MeetingRecords.remove(meetingUniqueId);
        post(new Call() {
            @Override
            void run(PreMeetingServiceListener l) {
                l.onDeleteMeeting(ok ? 0 : 1);
            }
        });
        return ok;
    }

    /** A copy of the signed-in account's meeting with this unique id (= number), or null. */
    public MeetingItem getMeetingItemByUniqueId(long meetingUniqueId) {
        return ownMeeting(ZoomSDK.getInstance().getLoggedInEmail(), meetingUniqueId);
    }

    public void addListener(PreMeetingServiceListener listener) {
        synchronized (listeners) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(PreMeetingServiceListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    private static MeetingItem ownMeeting(String email, long number) {
        MeetingItem item = MeetingRecords.get(number);
        if (item == null || email == null || !email.equalsIgnoreCase(item.getHostEmail())) {
            return null;
        }
        return item;
    }

    /** One callback to each listener registered at delivery time. */
    private abstract static class Call {
        abstract void run(PreMeetingServiceListener l);
    }

    private void post(final Call call) {
        ZoomSDK.post(new Runnable() {
            @Override
            public void run() {
                List<PreMeetingServiceListener> copy;
                synchronized (listeners) {
                    copy = new ArrayList<>(listeners);
                }
                for (PreMeetingServiceListener l : copy) {
                    boolean registered;
                    synchronized (listeners) {
                        registered = listeners.contains(l);
                    }
                    if (registered) {
                        call.run(l);
                    }
                }
            }
        });
    }
}
