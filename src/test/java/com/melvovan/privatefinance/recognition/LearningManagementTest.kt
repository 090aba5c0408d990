/*
 * Checks LearningManagement and SimilarMemoryManagement on three behaviours: exact negative
 * memories keyed with a secret, image fingerprints that ignore changes inside a cosmetic patch,
 * and the life of a learned rule. A rule is proposed from a model result whose fields each cite a
 * span of the text. It is then reviewed in shadow against later model results, and a disagreement
 * pauses it.
 */
package com.melvovan.privatefinance.recognition

import com.melvovan.privatefinance.recognition.core.CosmeticPatch
import com.melvovan.privatefinance.recognition.core.ExactMemoryModality
import com.melvovan.privatefinance.recognition.core.LearnedRuleLifecycle
import com.melvovan.privatefinance.recognition.core.LearningManagement
import com.melvovan.privatefinance.recognition.core.RecognitionFields
import com.melvovan.privatefinance.recognition.core.RecognitionInput
import com.melvovan.privatefinance.recognition.core.RecognitionResult
import com.melvovan.privatefinance.recognition.core.RecognitionSource
import com.melvovan.privatefinance.recognition.core.RecognitionStage
import com.melvovan.privatefinance.recognition.core.RecognitionVerdict
import com.melvovan.privatefinance.recognition.core.SimilarMemoryManagement
import com.melvovan.privatefinance.recognition.core.TextEvidence
import com.melvovan.privatefinance.recognition.core.TransactionDirection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules that rule learning and the negative memory rest on. */
class LearningManagementTest {
    private val now = 1_765_000_000_000L

    private fun notification(id: String, text: String) =
        RecognitionInput(id, 1, RecognitionSource.Notification, now, text, sourceId = "com.example.shop")

    /** What the model answers for a payment text: each field quoting its span. */
    private fun payment(text: String, succeeded: Boolean? = true): RecognitionResult {
        // The first number with two decimals is the amount. The match is forced, so every text
        // passed in must carry one.
        val amount = Regex("[0-9]+\\.[0-9]{2}").find(text)!!
        val phrase = text.indexOf("支付成功")
        // Evidence spans are end-exclusive offsets: range.last + 1 for the amount, and phrase + 4
        // for the four-character success phrase. succeeded = null leaves transactionSucceeded
        // unset.
        return RecognitionResult(
            RecognitionVerdict.Financial,
            RecognitionFields(amount.value, "CNY", TransactionDirection.Expense, transactionSucceeded = succeeded),
            listOf(
                TextEvidence(amount.value, amount.range.first, amount.range.last + 1, "amount"),
                TextEvidence("支付成功", phrase, phrase + 4, "direction"),
                TextEvidence("支付成功", phrase, phrase + 4, "transactionSucceeded"),
            ),
            stage = RecognitionStage.TextModel,
            engineVersion = "model/1",
        )
    }

    @Test
    fun aRememberedNonPaymentIsFoundUnlessAFreshFinancialSignalShows() {
        val secret = ByteArray(32) { it.toByte() }
        val text = "商城\n本月账单 ¥300.00 待还"
        val input = notification("n1", text)
        val verdict = RecognitionResult(
            RecognitionVerdict.NonFinancial, evidence = listOf(TextEvidence("本月账单", 3, 7, "scene")),
            stage = RecognitionStage.TextModel, engineVersion = "model/1",
        )
        // Stores an exact memory of the text bytes with the non-financial verdict. The call may
        // return null, which the !! rules out here.
        val memory = LearningManagement.rememberExactNonFinancial("m1", secret, input, ExactMemoryModality.StructuredText, text.toByteArray(), verdict, now)!!
        fun find(content: String, rule: Boolean = false, fresh: Boolean = false) = LearningManagement.findExactMemory(
            listOf(memory), secret, input, ExactMemoryModality.StructuredText, content.toByteArray(), now + 1, rule, fresh,
        )
        assertEquals(memory, find(text))
        // Setting either the rule flag or the fresh flag keeps the stored memory from being
        // returned.
        assertNull(find(text, rule = true))
        assertNull(find(text, fresh = true))
        // One trailing space changes the bytes, so the exact memory no longer matches.
        assertNull(find("$text "))
    }

    @Test
    fun aSimilarSceneKeepsItsFingerprintWhenOnlyTheCosmeticPatchChanges() {
        // A 16 × 16 gray image, plus a canonical buffer with 4 bytes per pixel.
        val gray = ByteArray(16 * 16) { (it * 7).toByte() }
        val pixels = ByteArray(16 * 16 * 4) { it.toByte() }
        fun features(canonical: ByteArray) = SimilarMemoryManagement.features(
            ByteArray(32) { 1 }, notification("n1", "相册"), gray, canonical, 16, 16, CosmeticPatch(2, 2), "regions/1", regionReviewComplete = true,
        )!!.protectedFingerprint
        // Changes the first byte of the pixel at row 3, column 4, which the assertions treat as
        // inside the cosmetic patch. Row 12, column 12 lies outside it.
        val inPatch = pixels.copyOf().also { it[(3 * 16 + 4) * 4] = 99 }
        val outside = pixels.copyOf().also { it[(12 * 16 + 12) * 4] = 99 }
        assertEquals(features(pixels), features(inPatch))
        assertNotEquals(features(pixels), features(outside))
    }

    @Test
    fun aRuleIsProposedOnlyFromACompleteModelResultAndAFailedShadowSamplePausesIt() {
        val text = "商城\n支付成功，付款金额¥18.00"
        val origin = notification("n1", text)
        // With transactionSucceeded unset the model result is incomplete, so no rule is proposed.
        assertNull(LearningManagement.proposeRule("r1", origin, text, payment(text, succeeded = null), now))
        val rule = LearningManagement.proposeRule("r1", origin, text, payment(text), now)
        assertNotNull(rule)
        assertEquals("付款金额", rule!!.definition.amountAnchor)
        // An amount with thousands separators is read whole.
        assertEquals("1234.5", LearningManagement.match(rule.definition, origin, "商城\n支付成功，付款金额¥1,234.50")?.fields?.amount)
        val next = "商城\n支付成功，付款金额¥25.00"
        // The model agrees with the rule on a new text, so the rule stays in Shadow.
        val passed = LearningManagement.reviewShadow(rule, notification("n2", next), next, payment(next), shouldMatch = true)
        assertEquals(LearnedRuleLifecycle.Shadow, passed.rule.lifecycle)
        // The model reads another amount than the rule does: the rule stops learning.
        val failed = LearningManagement.reviewShadow(passed.rule, notification("n3", next), next, payment("支付成功 26.00"), shouldMatch = true)
        assertEquals(LearnedRuleLifecycle.Paused, failed.rule.lifecycle)
    }
}
