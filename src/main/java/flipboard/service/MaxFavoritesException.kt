package flipboard.service

/** The user already has the most favourites the server keeps. */
class MaxFavoritesException : Exception("Maximum number of favorites reached")
