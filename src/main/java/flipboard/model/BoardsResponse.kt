package flipboard.model

/** The server's answer about boards: the boards asked for, each with its topics and version. */
class BoardsResponse {
    var success: Boolean = false
    var results: List<Board> = emptyList()
}

class Board {
    var boardId: String? = null
    var version: Int = 0
    var rootTopic: TopicInfo? = null
    var subsections: List<TopicInfo> = emptyList()
}

/** The follow recommendations: for each section's recommendation key, the profiles to follow. */
class FollowRecommendationsResponse {
    var recommendations: Map<String, List<ConfigSection>> = emptyMap()
}

/** A plain answer: whether the request succeeded. */
class FlapResult {
    var success: Boolean = false
    var errormessage: String? = null
}
