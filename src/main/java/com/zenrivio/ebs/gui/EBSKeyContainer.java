/*
 * Keeps keys in a hash map keyed by short ID and produces sorted arrays or filtered sub-containers
 * from them. The current comparator defaults to UserID and is used by toArray() when no comparator
 * is passed. setComparatorReverse acts on whichever comparator is current at the time of the call.
 */
package com.zenrivio.ebs.gui;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class EBSKeyContainer
{

    private Map _idToKey;
    private KeyComparator _comparator;

    public EBSKeyContainer()
    {
        _idToKey = new HashMap();
        setComparatorString(null);
    }

    public void setComparator(KeyComparator comparator)
    {
        this._comparator = comparator;
    }

    // package-private accessor
    KeyComparator getComparator()
    {
        return _comparator;
    }

    public void setComparatorString(String comparator)
    {
        if (comparator == null)
            comparator = "UserID";
        // Names match ignoring case. An unknown name only prints a warning and leaves the previous
        // comparator in place.
        if (comparator.equalsIgnoreCase("KeySize"))
            setComparator(new KeyComparator_KeySize());
        else if (comparator.equalsIgnoreCase("SubKeySize"))
            setComparator(new KeyComparator_SubKeySize());
        else if (comparator.equalsIgnoreCase("KeyID"))
            setComparator(new KeyComparator_KeyID());
        else if (comparator.equalsIgnoreCase("UserID"))
            setComparator(new KeyComparator_UserID());
        else if (comparator.equalsIgnoreCase("Validity"))
            setComparator(new KeyComparator_Validity());
        else if (comparator.equalsIgnoreCase("Trust"))
            setComparator(new KeyComparator_Trust());
        else if (comparator.equalsIgnoreCase("Expiration"))
            setComparator(new KeyComparator_Expiration());
        else if (comparator.equalsIgnoreCase("Creation"))
            setComparator(new KeyComparator_Creation());
        else
            System.err.println("WARNING: Unidentified comparator name specified - '" + comparator + "'");

    }

    public void setComparatorReverse(Boolean reverse)
    {
        if (reverse == null)    // don't do anything now
            return;
        // The flag goes onto the comparator object itself, so it is shared with any clone holding
        // that same object.
        _comparator.setReverse(reverse.booleanValue());
    }

    public void addKey(EBSKey key)
    {
        // A second key with the same short ID replaces the first, so count() counts distinct short
        // IDs.
        _idToKey.put(key.getIDShort(), key);
    }

    public Object clone()
    {
        EBSKeyContainer container = new EBSKeyContainer();
        // The map is copied shallowly: adding to the clone leaves this container unchanged, but
        // key objects and the comparator instance are shared.
        container._idToKey = (Map)((HashMap)_idToKey).clone();
        container._comparator = _comparator;
        return container;
    }

    public EBSKey getByID(String id)
    {
        return (EBSKey)_idToKey.get(id);
    }

    public boolean contains(String shortID)
    {
        return _idToKey.containsKey(shortID);
    }

    public boolean contains(EBSKey key)
    {
        // containsValue scans every entry and matches by EBSKey.equals, that is by long ID, not by
        // the short-ID map key.
        return _idToKey.containsValue(key);
    }

    public EBSKey[] toArray(KeyComparator comparator)
    {
        EBSKey[] array = (EBSKey[])_idToKey.values().toArray(new EBSKey[0]);
        // With a null comparator, Arrays.sort falls back to EBSKey.compareTo, which orders by
        // short ID.
        Arrays.sort(array, comparator);
        return array;
    }

    public EBSKey[] toArray()
    {
        return toArray(_comparator);
    }

    public EBSKeyContainer filter(EBSKeyContainerFilter filter)
    {
        // The result gets the default UserID comparator, not this container's comparator.
        EBSKeyContainer c = new EBSKeyContainer();
        Iterator it = _idToKey.values().iterator();
        while (it.hasNext())
        {
            EBSKey key = (EBSKey)it.next();
            if (filter.accepted(key))
                c.addKey(key);
        }

        return c;
    }

    public int count()
    {
        return _idToKey.size();
    }
}
