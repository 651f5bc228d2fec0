/*
 * Handles incoming push messages and token refreshes. For each message it checks the push switch
 * in shared preferences, then takes title, body and image URL from the data payload, falling back
 * to the notification payload. It drops messages with an empty body, derives a message id, and
 * uses PushNotifications.hasSeenId and markIdSeen so that an id already recorded is not shown
 * again. It then maps broadcast_id, or the id's hash, to a notification id, downloads any image
 * and shows the notification, and any exception silently drops the message. onNewToken stores a
 * token of plausible length, then syncs topics and registers it.
 */
package com.bradatia.bradatia_mobile;

import payloads.NotificationPayload;

import kotlin.text.StringsKt;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.BaseBundle;

import com.google.firebase.messaging.FirebaseMessagingService;

import app.bridge.PushNotifications;

import java.util.Map;
import java.util.concurrent.ExecutorService;

import collections.DataMap;

import messages.RemoteMessage;

public final class BradatiaFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        try {

            Context context = this.getApplicationContext();

            SharedPreferences prefs = context.getSharedPreferences(
                "bradatia_push_prefs",
                Context.MODE_PRIVATE
            );

            // Defaults to true, so pushes are shown until the preference is explicitly set to
            // false.
            boolean pushEnabled = prefs.getBoolean("pushEnabled", true);

            if (!pushEnabled) {

                return;
            }

            Map<String, String> data = remoteMessage.getData();

            DataMap dataMap = (DataMap) data;

            // A data-payload title wins over the notification title, and a fixed title is used
            // when neither exists.
            String title = (String) dataMap.getOrDefault("title", null);

            if (title == null) {

                NotificationPayload notification = remoteMessage.getNotification();

                if (notification != null) {

                    title = (String) notification.title;

                } else {

                    title = null;
                }

                if (title == null) {

                    title = "ACME Official Update";
                }
            }

            String cleanTitle = StringsKt.trim(title).toString();

            String body = (String) dataMap.getOrDefault("body", null);

            String imageUrl = "";

            if (body == null) {

                NotificationPayload notification = remoteMessage.getNotification();

                if (notification != null) {

                    body = (String) notification.body;

                } else {

                    body = null;
                }

                if (body == null) {

                    body = "";
                }
            }

            String cleanBody = StringsKt.trim(body).toString();

            // A body that is blank after trimming shows nothing, and its id is never marked seen.
            if (cleanBody.length() == 0) {

                return;
            }

            // A data "image_url" is used verbatim. Otherwise the notification image link is passed
            // through Uri.parse, and the result stays empty when neither exists.
            String rawImageUrl = (String) dataMap.getOrDefault("image_url", null);

            if (rawImageUrl == null) {

                NotificationPayload notification = remoteMessage.getNotification();

                if (notification != null) {

                    String imageLink = (String) notification.imageUrl;

                    Uri uri;

                    if (imageLink != null) {

                        uri = Uri.parse(imageLink);

                    } else {

                        uri = null;
                    }

                    if (uri != null) {

                        rawImageUrl = uri.toString();

                    } else {

                        rawImageUrl = null;
                    }

                } else {

                    rawImageUrl = null;
                }

                if (rawImageUrl != null) {

                    imageUrl = rawImageUrl;
                }

            } else {

                imageUrl = rawImageUrl;
            }

            String cleanImageUrl = StringsKt.trim(imageUrl).toString();

            // Id precedence is data "id", then "broadcast_id", then the bundle's
            // "google.message_id", then "message_id". Messages with none of these and the same
            // title and body get the same hash id, so only the first of them is shown.
            String remoteId = (String) dataMap.getOrDefault("id", null);

            if (remoteId == null) {

                remoteId = (String) dataMap.getOrDefault("broadcast_id", null);

                if (remoteId == null) {

                    BaseBundle bundle = remoteMessage.bundle;

                    remoteId = bundle.getString("google.message_id");

                    if (remoteId == null) {

                        remoteId = bundle.getString("message_id");
                    }

                    if (remoteId == null) {

                        remoteId = cleanTitle.hashCode() + "_" + cleanBody.hashCode();
                    }
                }
            }

            String messageId = StringsKt.trim(remoteId).toString();

            ExecutorService executor = PushNotifications.executor;

            Context context1 = this.getApplicationContext();

            if (!PushNotifications.hasSeenId(context1, messageId)) {

                Context context2 = this.getApplicationContext();

                // Marked seen before the image download and display, so a message that fails later
                // is not shown if the same id arrives again.
                PushNotifications.markIdSeen(context2, messageId);

                String broadcastId = (String) dataMap.getOrDefault("broadcast_id", null);

                int notificationId;

                if (broadcastId != null) {

                    // base-10 parse of broadcast_id; stays null on bad input or overflow
                    Integer parsedId = null;

                    // Parses the string in the manner of Integer.parseInt, accumulating the value
                    // as a negative number so that Integer.MIN_VALUE fits. For "123" the result
                    // goes 0, -1, -12, -123 and is negated to 123. Any failure leaves parsedId
                    // null, and the message id hash is used instead.
                    parse: {

                        int length = broadcastId.length();

                        if (length == 0) {

                            break parse;
                        }

                        char first = broadcastId.charAt(0);

                        int limit = -Integer.MAX_VALUE;

                        int start = 0;

                        boolean negative = false;

                        // Characters below '0' include '+' and '-'. A lone sign, or any other
                        // character in this range, fails the parse, while characters above '9' are
                        // rejected later by Character.digit.
                        if (first < '0') {

                            if (length == 1) {

                                break parse;
                            }

                            if (first == '+') {

                                start = 1;

                            } else if (first == '-') {

                                limit = Integer.MIN_VALUE;

                                start = 1;

                                negative = true;

                            } else {

                                break parse;
                            }
                        }

                        // -Integer.MAX_VALUE / 36
                        int limitForMaxRadix = -59652323;

                        int limitBeforeMul = limitForMaxRadix;

                        int result = 0;

                        for (int index = start; index < length; index++) {

                            int digit = Character.digit(broadcastId.charAt(index), 10);

                            if (digit < 0) {

                                break parse;
                            }

                            // The cheap bound is checked first, and only when result passes it is
                            // the exact bound limit / 10 computed; for a positive value that is
                            // -214748364.
                            if (result < limitBeforeMul) {

                                if (limitBeforeMul != limitForMaxRadix) {

                                    break parse;
                                }

                                limitBeforeMul = limit / 10;

                                if (result < limitBeforeMul) {

                                    break parse;
                                }
                            }

                            result *= 10;

                            // Catches overflow before subtracting. For "2147483648", after nine
                            // digits result*10 is -2147483640, which is below limit + 8 =
                            // -2147483639, so parsing stops. "-2147483648" passes because its
                            // limit is Integer.MIN_VALUE.
                            if (result < limit + digit) {

                                break parse;
                            }

                            result -= digit;
                        }

                        parsedId = negative ? result : -result;
                    }

                    notificationId = parsedId != null
                        ? parsedId.intValue()
                        : messageId.hashCode();

                } else {

                    notificationId = messageId.hashCode();
                }

                // Clears the sign bit and keeps 0 to 99999. A hash of -5 becomes 2147483643 and
                // then 83643, and broadcast_id 123456 becomes 23456.
                notificationId = (notificationId & 0x7FFFFFFF) % 100000;

                Bitmap bitmap;

                if (cleanImageUrl.length() > 0) {

                    // The image is downloaded on the message-handling thread before the
                    // notification is shown.
                    bitmap = PushNotifications.downloadBitmap(cleanImageUrl);

                } else {

                    bitmap = null;
                }

                ExecutorService executor1 = PushNotifications.executor;

                Context context3 = this.getApplicationContext();

                // A result of 0 is replaced, so the id shown always lies in 1 to 99999.
                PushNotifications.showNotification(
                    context3,
                    notificationId == 0 ? 7771 : notificationId,
                    cleanTitle,
                    cleanBody,
                    bitmap
                );
            }

        } catch (Exception ignored) {
        }
    }

    @Override
    public void onNewToken(String token) {

        String cleanToken = StringsKt.trim(token).toString();

        // Tokens shorter than 20 characters after trimming are ignored. The token is stored under
        // two keys in the same preference file that holds pushEnabled.
        if (cleanToken.length() < 20) {

            return;
        }

        getApplicationContext()
            .getSharedPreferences(
                "bradatia_push_prefs",
                Context.MODE_PRIVATE
            )
            .edit()
            .putString("fcmToken", cleanToken)
            .putString("devicePushToken", cleanToken)
            .apply();

        ExecutorService executor = PushNotifications.executor;

        Context context = getApplicationContext();

        PushNotifications.syncTopicPreferences(context);
        
        Context context1 = getApplicationContext();

        PushNotifications.registerToken(context1, cleanToken);
    }
}
