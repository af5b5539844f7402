/*
 * Holds one social gaming request (identifier, item id, type, payload and owning player id)
 * together with its recipients. createNativeRequest replays the request through
 * SocialGamingManager as one create callback followed by one add-recipient callback per recipient,
 * all tagged with the same player id and request identifier.
 */
package com.hg.framework.manager;

import java.util.HashMap;
import java.util.Iterator;

public class SocialGamingRequest
{
    private class Recipient
    {
        public String recipientId;
        public RecipientStatus status;
        public boolean notified;
    }
    private String requestIdentifier;
    private RequestType requestType;
    private String itemId;
    private byte[] payload;
    private HashMap recipients;
    private String playerId;
    public enum RequestType {
        GIFT,
        WISH
    };
    
    public enum RecipientStatus {
        RECIPIENT_STATUS_PENDING,
        RECIPIENT_STATUS_ACCEPTED
    };

    public SocialGamingRequest (String _playerId, String _requestIdentifier, String _itemId, RequestType _requestType, byte[] _payload)
    {
        playerId=_playerId;
        requestIdentifier=_requestIdentifier;
        itemId=_itemId;
        requestType = _requestType;
        payload=_payload;
        recipients=new HashMap();
    }
    /**
     * Recipients are keyed by id, so adding an existing id updates its status and notified flag in
     * place rather than adding a second entry.
     */
    public void addRecipient(String _playerId, RecipientStatus _status, boolean _notified)
    {
        Recipient r=(Recipient)recipients.get(_playerId);
        if (r==null)
        {
            r=new Recipient();
            recipients.put(_playerId, r);
        }
        r.recipientId=_playerId;
        r.status=_status;
        r.notified=_notified;
    }
    public void createNativeRequest()
    {
        SocialGamingManager.fireOnCreateNativeRequest(playerId, requestIdentifier, itemId, requestType, payload);
        // HashMap iteration order is unspecified, so recipient callbacks may arrive in any order,
        // but always after the create callback.
        for (Iterator it=recipients.values().iterator();it.hasNext();)
        {
            Recipient r=(Recipient)it.next();
            SocialGamingManager.fireOnAddNativeRequestRecipient(playerId, requestIdentifier, r.recipientId, r.status, r.notified);
        }
    }
    public String getRequestIdentifier()
    {
        return requestIdentifier;
    }
}
