/*
 * Shows one yes/no question as a page and records the user's choice for it. onCreateView wires
 * both buttons to the two answer methods and starts with the buttons visible and both check marks
 * hidden. onActivityCreated then reads the CovidQuestion passed under "data" and shows its text.
 * An answer comes from a tap or from QuestionActivity after a spoken keyword. It swaps the buttons
 * for one check mark, and one second later it stores 1 or 0 under the question id in the Answers
 * singleton and asks the host QuestionActivity to move to the next page.
 */
package pe.garravan.iqtimekeeperbranch

import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import pe.garravan.iqtimekeeperbranch.networking.pojo.CovidQuestion
import pe.garravan.iqtimekeeperbranch.util.Answers

class FragmentVoice : Fragment() {

    private var textView:TextView? = null
    private var btnYes: Button? = null
    private var btnNot: Button? = null
    private var checkBtnYes: ImageView? = null
    private var checkBtnNot: ImageView? = null
    /**
     * Set in onActivityCreated and cast to QuestionActivity in the delayed answer callbacks, so
     * this fragment only works when hosted by that activity, and an answer handled before
     * onActivityCreated would hit an uninitialized lateinit.
     */
    private lateinit var mContext: FragmentActivity
    private var dataQuestion: CovidQuestion? = null
    /**
     * Becomes the Answers key through toString(), so when no question argument arrived the key is
     * the text "null".
     */
    private var questionId:Int? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_voice, container, false)
        textView = view.findViewById(R.id.txtAnswer)
        btnYes = view.findViewById(R.id.btnYes)
        btnNot = view.findViewById(R.id.btnNot)
        checkBtnYes = view.findViewById(R.id.check_btn_yes)
        checkBtnNot = view.findViewById(R.id.check_btn_not)
        btnYes?.setOnClickListener { affirmativeAnswer() }
        btnNot?.setOnClickListener { negativeAnswer() }
        // Each new view starts unanswered, with both buttons shown and no check mark.
        showVisibleButton()

        return view
    }

    /**
     * onActivityCreated(Bundle)
     * Método que es llamado cuando su actividad ha completado su método [Activity.onCreate]
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        mContext = requireActivity()

        val arguments: Bundle? = this.arguments
        if (arguments != null) {
            // Reads the key that QuestionActivity.fragmentData writes; the nullable cast leaves
            // dataQuestion null when that entry is missing.
            dataQuestion = arguments.getSerializable("data") as CovidQuestion?
        }else{
            Log.i("Error Question", "Argumentos estan vacio al crear el Fragment")
        }
        dataQuestion?.let {
            questionId = it.id
            textView?.text = it.text
        }
    }

    /**
     * Public because QuestionActivity also calls it on a spoken yes; the check mark shows at once,
     * while the answer 1 is stored and the pager advanced after a 1000 ms delay on this thread's
     * Looper.
     */
    fun affirmativeAnswer(){
        showVisibleCheckYes()
        Handler().postDelayed({
            Answers.getInstance()?.putAnswer(questionId.toString(),1)
            (mContext as QuestionActivity).goToNext()
        }, 1000)
    }

    /**
     * Same flow as affirmativeAnswer but stores 0.
     */
    fun negativeAnswer(){
        showVisibleCheckNot()
        Handler().postDelayed({
            Answers.getInstance()?.putAnswer(questionId.toString(),0)
            (mContext as QuestionActivity).goToNext()
        }, 1000)
    }

    /**
     * Hiding both buttons leaves nothing to tap a second time while the delayed answer is pending.
     */
    private fun showVisibleCheckYes(){
        checkBtnYes?.visibility = View.VISIBLE
        checkBtnNot?.visibility = View.GONE
        btnYes?.visibility = View.GONE
        btnNot?.visibility = View.GONE
    }

    private fun showVisibleCheckNot(){
        checkBtnYes?.visibility = View.GONE
        checkBtnNot?.visibility = View.VISIBLE
        btnYes?.visibility = View.GONE
        btnNot?.visibility = View.GONE
    }

    private fun showVisibleButton(){
        checkBtnYes?.visibility = View.GONE
        checkBtnNot?.visibility = View.GONE
        btnYes?.visibility = View.VISIBLE
        btnNot?.visibility = View.VISIBLE
    }

}
