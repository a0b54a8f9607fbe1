/*
 * Supplies the http_retry table name and its oid column to the shared event-based provider base
 * class, and builds event-scoped URIs through the base class's getUri with this provider's
 * authority.
 */
package com.pelnenix.bearing.net.httpclient;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.client.eventguide.model.EventBasedContentProvider;

public final class HttpRetryContentProvider extends EventBasedContentProvider
{
    public static Uri.Builder getUri(@NonNull String eventOid)
    {
        String authority = "com.pelnenix.appoLcVMU3Wrz.httpretry.provider";

        return EventBasedContentProvider.getUri(authority, eventOid, "httpRetry");
    }

    @Override
    public String getOidColumn()
    {
        return "oid";
    }

    @Override
    public String getTableName()
    {
        return "http_retry";
    }
}
