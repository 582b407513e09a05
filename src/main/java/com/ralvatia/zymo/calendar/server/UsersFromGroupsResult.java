/*
 * Holds the lists given to its constructor: user ids, group ids, custom group ids, and KeyVal
 * pairs of group hashes. The getters return those same list references, and the class makes no
 * copies and does no checks.
 */
package com.ralvatia.zymo.calendar.server;

import com.ralvatia.zymo.data.KeyVal;

import java.util.List;

public class UsersFromGroupsResult
{
    List<String> uids;
    List<String> gids;
    List<String> cgids;
    List<KeyVal<String>> groupHashes;

    public UsersFromGroupsResult( List<String> uids, List<String> gids, List<String> cgids, List<KeyVal<String>> groupHashes )
    {
        this.uids = uids;
        this.gids = gids;
        this.cgids = cgids;
        this.groupHashes = groupHashes;
    }

    public List<String> getUids()
    {
        return uids;
    }

    public List<String> getGids()
    {
        return gids;
    }
    public List<String> getCGids()
    {
        return cgids;
    }

    public List<KeyVal<String>> getGroupHashes()
    {
        return groupHashes;
    }
}
