package surveys

// Surveys currently shown.
object SurveyRegistry {
    @JvmField val entries = LinkedHashSet<Any>()
}
