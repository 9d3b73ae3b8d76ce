/*
 * Supplies sample notification channel settings as lazily created, process-wide singletons. Each
 * ChannelConfig subclass sets the shared channel fields (id, name, description, importance,
 * visibility, enabled) and the notification's type, title and text in a private constructor, then
 * adds its own sample content. The static getters at the top forward to each subclass's
 * getInstance. A channel that takes a Context uses it, if at all, only during that first
 * construction, and later calls ignore the Context they pass. The returned lists and arrays are
 * the singleton's own, so a caller's changes are seen by every other caller.
 */
package com.evdavan.control.alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.graphics.drawable.IconCompat;

import com.evdavan.aio.R;

import java.util.ArrayList;

public final class NotificationSamples {

    /**
     * The email and reminder getters need no Context because those samples hold only literal text.
     */
    public static EmailChannel getEmailChannel() {
        return EmailChannel.getInstance();
    }

    public static RemindChannel getRemindChannel(Context context) {
        return RemindChannel.getInstance(context);
    }

    public static MessagingChannel getMessagingChannel(Context context) {
        return MessagingChannel.getInstance(context);
    }

    public static SocialChannel getSocialChannel(Context context) {
        return SocialChannel.getInstance(context);
    }

    public static ReminderChannel getReminderChannel() {
        return ReminderChannel.getInstance();
    }

    /**
     * Creates an android.resource URI from a resource id.
     */
    public static Uri getResourceUri(Context context, int resId) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                "://" + context.getResources().getResourcePackageName(resId)
                + '/' + context.getResources().getResourceTypeName(resId)
                + '/' + context.getResources().getResourceEntryName(resId));
    }

    // build basic notification channel config
    public abstract static class ChannelConfig {

        /**
         * One of the NotificationManager IMPORTANCE_ constants, set by each subclass.
         */
        protected int importance;
        /**
         * A Notification VISIBILITY_ value: public for the reminder sample, private for the
         * others.
         */
        protected int visibility;
        // Notification config
        protected int type;
        protected String title;
        protected String text;

        protected String    channelId;
        protected CharSequence channelName;
        protected String    description;

        /**
         * False only for the reminder sample; every other subclass sets it true.
         */
        protected boolean   enabled;

        public String getDescription() {
            return description;
        }

        public String getChannelId() {
            return channelId;
        }

        public int getImportance() {
            return importance;
        }

        public int getVisibility() {
            return visibility;
        }

        public CharSequence getChannelName() {
            return channelName;
        }

        public String getText() {
            return text;
        }

        public String getTitle() {
            return title;
        }

        public int getType() {
            return type;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    /**
     * Reminder sample whose headline, body and summary give longer text than its title and text
     * lines.
     */
    public static class ReminderChannel extends ChannelConfig {
        private static ReminderChannel instance = null;

        private final String headline;
        private final String body;
        private final String summary;

        /**
         * The title duplicates the headline, while the longer body is kept only in its own field.
         */
        private ReminderChannel() {
            // Notification config
            this.type = 0;
            this.title = "Don't forget to...";
            this.text = "Feed Dogs and check garage!";

            // Reminder text
            this.headline = "Don't forget to...";
            this.body = "... feed the dogs before you leave for work, " +
                    "and check the garage to make sure the door is closed.";
            this.summary = "Dogs and Garage";

            this.channelId = "channel_reminder_1";
            this.channelName = "Sample Reminder";
            this.description = "Sample Reminder Notifications";
            this.importance   = NotificationManager.IMPORTANCE_DEFAULT;
            this.visibility   = Notification.VISIBILITY_PUBLIC;
            this.enabled = false;
        }

        /**
         * The unsynchronized first check keeps later calls lock-free. createInstance re-checks
         * under the class lock, so two threads that both pass this check still build only one
         * instance. The other channels repeat this pattern.
         */
        public static ReminderChannel getInstance() {
            if (instance == null) {
                instance = createInstance();
            }
            return instance;
        }

        /**
         * A synchronized static method locks on the class object, so the re-check sees an instance
         * another thread has just stored.
         */
        private synchronized static ReminderChannel createInstance() {
            if (instance == null) {
                instance = new ReminderChannel();
            }
            return instance;
        }

        public String getHeadline() {
            return headline;
        }

        public String getBody() {
            return body;
        }

        public String getSummary() {
            return summary;
        }

        @Override
        public String toString() {
            // Joins headline and body with no separator between them.
            return getHeadline() + getBody();
        }
    }

    /**
     * Email sample: five inbox lines of sender and subject, the matching five senders and a fixed
     * count.
     */
    public static class EmailChannel extends ChannelConfig {
        private static EmailChannel instance = null;

        private final String summary;
        private final ArrayList<String> emailLines;
        private final int count;
        private final ArrayList<String> senders;
        private final String summaryTitle;

        private EmailChannel() {
            // Notification config
            this.title = "5 new emails";
            this.text = "from Mia, Jay, Omar +2 more";
            // Fixed at 5, not derived from the list sizes, though the lists also hold five
            // entries.
            this.count = 5;
            this.type = 0;

            // Conversation text
            this.summary = "5 new emails from Mia, Jay, Omar +2";
            this.summaryTitle = "New emails";
            this.emailLines = new ArrayList<>();
            emailLines.add("Mia Stone  -   Launch Party is here...");
            emailLines.add("Jay Walker -   There's a turtle on the server!");
            emailLines.add("Omar Reyes -   Check this out...");
            emailLines.add("Lena Brook -   Check in code?");
            emailLines.add("John Smith -   Movies later....");
            this.senders = new ArrayList<>();
            senders.add("Mia Stone");
            senders.add("Jay Walker");
            senders.add("Omar Reyes");
            senders.add("Lena Brook");
            senders.add("John Smith");

            this.channelId = "channel_email_1";
            this.channelName = "Sample Email";
            this.description = "Sample Email Notifications";
            this.importance   = NotificationManager.IMPORTANCE_DEFAULT;
            this.visibility   = Notification.VISIBILITY_PRIVATE;
            this.enabled = true;
        }

        public static EmailChannel getInstance() {
            if (instance == null) {
                instance = createInstance();
            }
            return instance;
        }

        private synchronized static EmailChannel createInstance() {
            if (instance == null) {
                instance = new EmailChannel();
            }
            return instance;
        }

        public String getSummary() {
            return summary;
        }

        /**
         * Returns the singleton's own list, so changes made by a caller persist for every later
         * caller.
         */
        public ArrayList<String> getEmailLines() {
            return emailLines;
        }

        public int getCount() {
            return count;
        }

        public ArrayList<String> getSenders() {
            return senders;
        }

        /**
         * Returns summaryTitle, a second title separate from getTitle.
         */
        public String getTitle2() {
            return summaryTitle;
        }

        @Override
        public String toString() {
            return getTitle() + " " + getText();
        }
    }

    /**
     * Messaging sample: a conversation between the device user (me) and two other people, with
     * fixed reply choices.
     */
    public static class MessagingChannel extends ChannelConfig {
        private static MessagingChannel instance = null;
        private final Person me;
        private final String transcript;
        private final ArrayList<Person> persons;
        private final ArrayList<NotificationCompat.MessagingStyle.Message> messages;
        private final CharSequence[] replies;

        private MessagingChannel(Context context) {
            // Notification config
            this.title = "3 Messages w/ Famous, Wendy";
            this.text = "HEY, I see my house! :)";
            this.type = 1;

            // Conversation text
            this.me = new Person.Builder()
                    .setName("Me MacDonald")
                    .setKey("1234567890")
                    .setUri("tel:1234567890")
                    .setIcon(IconCompat.createWithResource(context, R.drawable.ic_dot_24dp))
                    .build();
            // Like me, each person gets a name, key, tel: URI and the same drawable icon; building
            // the icon needs the Context.
            Person famous = new Person.Builder()
                    .setName("Famous Frank")
                    .setKey("9876543210")
                    .setUri("tel:9876543210")
                    .setIcon(IconCompat.createWithResource(context, R.drawable.ic_dot_24dp))
                    .build();
            Person wendy = new Person.Builder()
                    .setName("Wendy Weather")
                    .setKey("2233221122")
                    .setUri("tel:2233221122")
                    .setIcon(IconCompat.createWithResource(context, R.drawable.ic_dot_24dp))
                    .build();
            // persons holds only the other participants, while me is kept apart.
            this.persons = new ArrayList<>();
            persons.add(famous);
            persons.add(wendy);
            this.messages = new ArrayList<>();
            // The first message has empty text and carries an image through setData, with MIME
            // type image/png and an android.resource URI. The fixed timestamps are two seconds
            // apart, which keeps the three messages in order.
            messages.add(new NotificationCompat.MessagingStyle.Message(
                    "",
                    1528490641998L,
                    famous).setData("image/png",
                    NotificationSamples.getResourceUri(context, R.drawable.vip_activity_bg)));
            messages.add(new NotificationCompat.MessagingStyle.Message(
                    "Visiting the moon again? :P",
                    1528490643998L,
                    me));
            messages.add(new NotificationCompat.MessagingStyle.Message(
                    "HEY, I see my house!",
                    1528490645998L,
                    wendy));
            // Plain-text version of the same conversation, returned by toString.
            this.transcript = "Famous: [Picture of Moon]\n\n"
                    + "Me: Visiting the moon again? :P\n\n"
                    + "Wendy: HEY, I see my house! :)\n\n";
            this.replies = new CharSequence[] { "Me too!",
                                                "How's the weather?",
                                                "You have good eyesight." };
            this.channelId = "channel_messaging_1";
            this.channelName = "Sample Messaging";
            this.description = "Sample Messaging Notifications";
            // The highest importance of the samples.
            this.importance   = NotificationManager.IMPORTANCE_MAX;
            this.visibility   = Notification.VISIBILITY_PRIVATE;
            this.enabled = true;
        }

        /**
         * The first call fixes which Context resolves the icons and image URI; later calls return
         * that same instance.
         */
        public static MessagingChannel getInstance(Context context) {
            if (instance == null) {
                instance = createInstance(context);
            }
            return instance;
        }

        private synchronized static MessagingChannel createInstance(Context context) {
            if (instance == null) {
                instance = new MessagingChannel(context);
            }
            return instance;
        }

        public String getTranscript() {
            return transcript;
        }

        public Person getMe() {
            return me;
        }

        public ArrayList<NotificationCompat.MessagingStyle.Message> getMessages() {
            return messages;
        }

        /**
         * Counts the messages list, three as built.
         */
        public int getMessageCount() {
            return messages.size();
        }

        public ArrayList<Person> getPersons() {
            return persons;
        }

        public CharSequence[] getReplies() {
            return replies;
        }

        /**
         * True as built, since persons holds the two other participants.
         */
        public boolean hasMultiplePersons() {
            return persons.size() > 1;
        }

        @Override
        public String toString() {
            return getTranscript();
        }
    }

    /**
     * Social sample whose title and text come from string resources, resolved once with the
     * Context given at first creation.
     */
    public static class SocialChannel extends ChannelConfig {
        private static SocialChannel instance = null;

        private final String headline;
        private final String body;
        private final ArrayList<String> friends;
        private int unreadCount;
        private final CharSequence[] replies;

        private SocialChannel(Context context) {
            // Notification config
            this.title = context.getResources().getString(R.string.halloween_notification_title);
            this.text = context.getResources().getString(R.string.halloween_notification_content);
            this.type = 1;

            // Social text
            this.headline = context.getResources().getString(R.string.halloween_notification_title);
            this.body = context.getResources().getString(R.string.halloween_notification_content);
            this.replies = new CharSequence[] { "Yes",
                    "No",
                    "Maybe?" };
            this.friends = new ArrayList<>();
            friends.add("Bob Smith");

            this.channelId = "channel_social_1";
            this.channelName = "Sample Social";
            this.description = "Sample Social Notifications";
            this.importance   = NotificationManager.IMPORTANCE_HIGH;
            this.visibility   = Notification.VISIBILITY_PRIVATE;
            this.enabled = true;
        }

        public static SocialChannel getInstance(Context context) {
            if (instance == null) {
                instance = createInstance(context);
            }
            return instance;
        }

        private synchronized static SocialChannel createInstance(Context context) {
            if (instance == null) {
                instance = new SocialChannel(context);
            }
            return instance;
        }

        public String getHeadline() {
            return headline;
        }

        public int getUnreadCount() {
            return unreadCount;
        }

        public ArrayList<String> getFriends() {
            return friends;
        }

        public CharSequence[] getReplies() {
            return replies;
        }

        public String getBody() {
            return body;
        }

        @Override
        public String toString() {
            return getTitle() + " - " + getText();
        }
    }

    /**
     * Remind channel that sets only channel fields and type; its custom RemoteViews stay null
     * until supplied through the setters.
     */
    public static class RemindChannel extends ChannelConfig {
        private static RemindChannel instance = null;
        /**
         * Custom layout for the collapsed notification, shared by every caller because the channel
         * is a singleton.
         */
        private RemoteViews contentView;
        /**
         * Custom layout for the heads-up display; null until setHeadsUpContentView is called.
         */
        private RemoteViews headsUpContentView;

        private RemindChannel(Context context) {
            this.type = 1;
            this.channelId = "channel_remind_1";
            this.channelName = "Remind";
            this.description = "Remind Notifications";
            this.importance  = NotificationManager.IMPORTANCE_HIGH;
            this.visibility  = Notification.VISIBILITY_PRIVATE;
            this.enabled = true;
        }

        public static RemindChannel getInstance(Context context) {
            if (instance == null) {
                instance = createInstance(context);
            }
            return instance;
        }

        private synchronized static RemindChannel createInstance(Context context) {
            if (instance == null) {
                instance = new RemindChannel(context);
            }
            return instance;
        }

        public RemoteViews getContentView() {
            return contentView;
        }

        public RemoteViews getHeadsUpContentView() {
            return headsUpContentView;
        }

        /**
         * Replaces the layout for every holder of the singleton, not just the caller.
         */
        public void setContentView(RemoteViews contentView) {
            this.contentView = contentView;
        }

        public void setHeadsUpContentView(RemoteViews headsUpContentView) {
            this.headsUpContentView = headsUpContentView;
        }

        @Override
        public String toString() {
            return getTitle() + " - " + getText();
        }
    }
}
