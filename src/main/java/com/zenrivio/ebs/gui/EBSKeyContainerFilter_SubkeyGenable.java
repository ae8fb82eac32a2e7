/*
 * Accepts unrevoked, non-RSA-legacy key pairs. Expiry is judged by comparing the expiry date with
 * the current time, not from the stored expired flag, and a comparison result of zero or less
 * counts as expired.
 */
package com.zenrivio.ebs.gui;

import java.util.Calendar;
import java.util.Date;

// this filter lets only unexpired, non-revoked, non-RSALegacy key pairs through
public class EBSKeyContainerFilter_SubkeyGenable extends EBSKeyContainerFilter
{
    public boolean accepted(EBSKey key)
    {
        Date d = Calendar.getInstance().getTime();
        boolean keyExpired = (Util.compareNullableDates(key.getExpiryDate(), d) <= 0);

        return (!keyExpired &&
                (new EBSKeyContainerFilter_NonRevoked()).accepted(key) &&
                (new EBSKeyContainerFilter_KeyPairs()).accepted(key) &&
                (new EBSKeyContainerFilter_NonRSALegacy()).accepted(key));
    }
}
