/*
 * Wraps one SocialNetwork value as a row for the follow-us adapter.
 */
package app.followus

class FollowUsItem(val followUsItem: SocialNetwork)
