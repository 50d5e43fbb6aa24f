/*
 * Holds one subscription as reported by the get_subscriptions reply. getSubscriptions turns the
 * raw XML-RPC array of maps into a list of instances, converting the host-os array through
 * extractStringList. The private constructor is reached only from there. equals and hashCode cover
 * all nine fields, with a null field equal only to null.
 */
package com.calvonex.portal;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Subscription
{
    /**
     * All fields are final and set once by the constructor; getHostOS hands out the stored list
     * itself, so changes made through it also change equals and hashCode.
     */
    private final String id;
    private final String customer;
    private final String targetArch;
    private final String targetOS;
    private final List<String> hostOS;
    private final String edition;
    private final boolean evaluation;
    private final boolean expired;
    private final Date expirationDate;

    /**
     * Each element must be a Map with String id, customer, target-arch, target-os and edition, an
     * Object[] of Strings under host-os, Booleans under is-eval and expired, and a Date under
     * expiration; a wrong type throws ClassCastException. A missing is-eval or expired throws
     * NullPointerException when unboxed, a missing host-os throws inside extractStringList, and
     * other missing fields become null. The list keeps the reply's order.
     */
    public static List<Subscription>
    getSubscriptions(Object[] subscriptions)
    {
        List<Subscription> subscriptionList = new ArrayList<Subscription>();
        for (Object item : subscriptions)
        {
            Map fields = (Map) item;

            subscriptionList.add(new Subscription((String)fields.get("id"),
                                                  (String)fields.get("customer"),
                                                  (String)fields.get("target-arch"),
                                                  (String)fields.get("target-os"),
                                                  extractStringList(fields.get("host-os")),
                                                  (String)fields.get("edition"),
                                                  (Boolean)fields.get("is-eval"),
                                                  (Boolean)fields.get("expired"),
                                                  (Date)fields.get("expiration")));
        }
        return subscriptionList;
    }

    /**
     * Copies an XML-RPC array into a list, e.g. {"linux", "windows"} gives [linux, windows]; an
     * empty array yields an empty list, and a non-String element throws ClassCastException.
     */
    private static List<String>
    extractStringList(Object xmlrpc)
    {
        Object[] values = (Object[]) xmlrpc;
        List<String> result = new ArrayList<String>(values.length);
        for (int i=0; i<values.length; i++)
            result.add((String)values[i]);
        return result;
    }

    private
    Subscription(String id, String customer, String targetArch,
                 String targetOS, List<String> hostOS, String edition,
                 boolean evaluation, boolean expired,
                 Date expirationDate)
    {
        this.id = id;
        this.customer = customer;
        this.targetArch = targetArch;
        this.targetOS = targetOS;
        this.hostOS = hostOS;
        this.edition = edition;
        this.evaluation = evaluation;
        this.expired = expired;
        this.expirationDate = expirationDate;
    }

    public String
    getId()
    {
        return id;
    }

    public String
    getCustomer()
    {
        return customer;
    }

    public String
    getTargetArch()
    {
        return targetArch;
    }

    public String
    getTargetOS()
    {
        return targetOS;
    }

    public List<String>
    getHostOS()
    {
        return hostOS;
    }

    public String
    getEdition()
    {
        return edition;
    }

    public boolean
    isEvaluation()
    {
        return evaluation;
    }

    public boolean
    isExpired()
    {
        return expired;
    }

    public Date
    getExpirationDate()
    {
        return expirationDate;
    }

    /**
     * Lists every field in declaration order; the list and date are rendered by their own
     * toString.
     */
    @Override
    public String
    toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("Subscription [id=").append(id)
            .append(", customer=").append(customer)
            .append(", targetArch=").append(targetArch)
            .append(", targetOS=").append(targetOS)
            .append(", hostOS=").append(hostOS)
            .append(", edition=").append(edition)
            .append(", evaluation=").append(evaluation)
            .append(", expired=").append(expired)
            .append(", expirationDate=").append(expirationDate)
            .append("]");
        return builder.toString();
    }

    /**
     * Folds every field into result with multiplier 31, in the same order equals checks them, with
     * null as 0 and booleans as 1231 or 1237, the values Boolean.hashCode uses; e.g. the first
     * step gives 31 * 1 + customer.hashCode().
     */
    @Override
    public int
    hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((customer == null) ? 0 : customer.hashCode());
        result = prime * result + ((edition == null) ? 0 : edition.hashCode());
        result = prime * result + (evaluation ? 1231 : 1237);
        result = prime * result + ((expirationDate == null) ? 0 : expirationDate.hashCode());
        result = prime * result + (expired ? 1231 : 1237);
        result = prime * result + ((hostOS == null) ? 0 : hostOS.hashCode());
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((targetArch == null) ? 0 : targetArch.hashCode());
        result = prime * result + ((targetOS == null) ? 0 : targetOS.hashCode());
        return result;
    }

    /**
     * Equal only to an object of exactly this class, not a subclass, whose every field matches;
     * two nulls count as equal, and hostOS lists must hold equal strings in the same order.
     */
    @Override
    public boolean
    equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Subscription other = (Subscription) obj;
        if (customer == null)
        {
            if (other.customer != null)
                return false;
        } else if (!customer.equals(other.customer))
            return false;
        if (edition == null)
        {
            if (other.edition != null)
                return false;
        } else if (!edition.equals(other.edition))
            return false;
        if (evaluation != other.evaluation)
            return false;
        if (expirationDate == null)
        {
            if (other.expirationDate != null)
                return false;
        } else if (!expirationDate.equals(other.expirationDate))
            return false;
        if (expired != other.expired)
            return false;
        if (hostOS == null)
        {
            if (other.hostOS != null)
                return false;
        } else if (!hostOS.equals(other.hostOS))
            return false;
        if (id == null)
        {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        if (targetArch == null)
        {
            if (other.targetArch != null)
                return false;
        } else if (!targetArch.equals(other.targetArch))
            return false;
        if (targetOS == null)
        {
            if (other.targetOS != null)
                return false;
        } else if (!targetOS.equals(other.targetOS))
            return false;
        return true;
    }

}
