/*
 * Defines the provider's authority, the two collection URIs SmsProvider serves, and the MIME types
 * its getType reports for them.
 */
package com.brinerex.content;

import android.net.Uri;
import android.provider.BaseColumns;

public class MessagesContract {

    public static final String AUTHORITY = "com.brinerex.messages";
    public static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

    public static final String CONTENT_TYPE_MESSAGES =
            "vnd.android.cursor.dir/vnd.messages.entries";
    public static final String CONTENT_TYPE_CONVERSATIONS =
            "vnd.android.cursor.dir/vnd.conversation.entries";



    public static class Conversations {
        public static final String PATH = "conversations";
        /**
         * This is the authority followed by the conversations path. SmsProvider matches only this
         * exact path, so a URI with extra segments does not match.
         */
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(PATH).build();
    }


    /**
     * Implements BaseColumns so that the _ID column name sits alongside the messages URI.
     */
    public static class Messages implements BaseColumns {
        public static final String PATH = "messages";

        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(PATH).build();

    }
}
