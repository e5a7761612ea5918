package pe.garravan.iqtimekeeperbranch.util

import com.google.gson.Gson

/**
 * The answers of the survey in progress, keyed by question id (1 yes, 0 no).
 */
class Answers private constructor() {

    private val answers = LinkedHashMap<String, Int>()

    fun putAnswer(questionId: String, answer: Int) {
        answers[questionId] = answer
    }

    /**
     * The answers as one JSON object. Reading it ends the survey, so the next one starts empty.
     */
    val json: String
        get() = Gson().toJson(answers).also { answers.clear() }

    companion object {
        private var instance: Answers? = null

        @JvmStatic
        fun getInstance(): Answers? {
            if (instance == null) instance = Answers()
            return instance
        }
    }
}
