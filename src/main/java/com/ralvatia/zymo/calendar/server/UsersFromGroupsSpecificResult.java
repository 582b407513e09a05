/*
 * Collects one entry per added group, in insertion order. Each entry holds that group's member
 * user ids, nested group ids, custom group ids and a custom flag. UserUpdaterTask walks groupUsers
 * directly and uses isCustom to decide whether to store the full custom-group map or only the user
 * list.
 */
package com.ralvatia.zymo.calendar.server;

import com.ralvatia.zymo.data.KeyVal;

import java.util.ArrayList;
import java.util.List;

public class UsersFromGroupsSpecificResult
{
    List<KeyVal<GroupInfo>> groupUsers;

    public UsersFromGroupsSpecificResult() {
        groupUsers = new ArrayList<KeyVal<GroupInfo>>();
    }

    /**
     * Ids are not merged: adding the same id twice gives two entries, and a reader will walk both.
     */
    public void addGroup( String id, boolean custom, List<String> uids, List<String> gids, List<String> cgids )
    {
        // addGroup takes the custom flag second, but GroupInfo's constructor takes it last. The
        // three lists keep the same order in both.
        groupUsers.add( new KeyVal<GroupInfo>( id, new GroupInfo( uids, gids, cgids, custom ) ) );
    }

    public List<KeyVal<GroupInfo>> getGroups()
    {
        return groupUsers;
    }

    /**
     * GroupInfo is a non-static inner class, so each instance holds a reference to the result
     * object that created it.
     */
    public class GroupInfo
    {
        List<String> users;
        List<String> groups;
        boolean custom;
        List<String> customGroups;

        public GroupInfo(List<String> users, List<String> groups, List<String> customGroups, boolean isCustom)
        {
            this.users = users;
            this.groups = groups;
            this.custom = isCustom;
            this.customGroups = customGroups;
        }

        public List<String> getUsers()
        {
            return users;
        }

        public List<String> getGroups()
        {
            return groups;
        }

        public List<String> getCustomGroups()
        {
            return customGroups;
        }

        public boolean isCustom()
        {
            return custom;
        }
    }
}
