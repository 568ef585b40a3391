/*
 * Serializable holder for one reply under a game post, filled by GamePostModel with counts,
 * creator details and trimmed text.
 */
package com.velnemex.velnemex.model;

import java.io.Serializable;

public class GamePostReplyModel implements Serializable {

    public int gamePostId;
    public String profileImageUrl;
    public String username;
    public int userId;
    public String comment;
    public int replies;
    public int cheers;
    public int rankId;
    public int pendingCheers;
}
