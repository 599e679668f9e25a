package com.calvodex.pkiop.notification;

import com.adventnet.authentication.util.AuthUtil;
import com.zoho.yali.pushnotification.PushNotifier;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The pkiNotification endpoint of a logged-in user's page. A GET connects the session to the
 * endpoint, on the first one sends it the current notification unless the user has dismissed it,
 * and answers the messages pushed to the session since. A POST of NOTIFICATION_ID and STATUS_FLAG
 * (1 viewed, 2 closed, 3 remind later) keeps what the user did with a notification.
 */
public class PushNotificationServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Long userId = AuthUtil.getUserCredential().getUserId();
        String sessionId = request.getSession().getId();
        if (PushNotifier.connect(PkiPushNotificationService.ENDPOINT, sessionId, userId)) {
            PkiPushNotificationService.getInstance().syncUnreadToUser(userId);
        }
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(new JSONArray(PushNotifier.poll(PkiPushNotificationService.ENDPOINT, sessionId)).toString());
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            PkiPushNotificationService.getInstance().updateStatus(Long.valueOf(request.getParameter("NOTIFICATION_ID")), AuthUtil.getUserCredential().getUserId(),
                    Integer.parseInt(request.getParameter("STATUS_FLAG")));
        } catch (NumberFormatException e) {
            // Without a notification id and status flag nothing changes, as in updateStatus.
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "NOTIFICATION_ID and STATUS_FLAG must be numbers");
            return;
        }
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(new JSONObject().put("status", "success").toString());
    }
}
