/*
 * Gives every language object one shared implementation of the numbered Strings members, each
 * returning the empty string whatever arguments it receives. The overrides live once in the
 * abstract class HiddenTexts, and each language object inherits it without adding anything. So
 * picking one object over another changes no value returned by the members overridden here.
 */
package llc.itdev.incy.app.model

/**
 * One shared implementation of the hidden texts text1…text388: they are left empty (nothing reads
 * them). Named members keep the English defaults of [Strings]; no language overrides them yet.
 */
abstract class HiddenTexts : Strings {
    /**
     * Each override is a one-expression body. Several share a line, separated by semicolons, which
     * Kotlin accepts between declarations in a class body.
     */
    override fun text1() = ""; override fun text2() = ""; override fun text3() = ""; override fun text4() = ""; override fun text5() = ""; override fun text6() = ""
    override fun text7() = ""; override fun text8() = ""; override fun text9() = ""; override fun text10() = ""; override fun text11() = ""; override fun text12() = ""
    override fun text13() = ""; override fun text14() = ""; override fun text15() = ""; override fun text16() = ""; override fun text17() = ""; override fun text18() = ""
    override fun text19() = ""; override fun text20() = ""; override fun text21() = ""; override fun text22() = ""; override fun text23() = ""; override fun text24() = ""
    override fun text25() = ""; override fun text26() = ""; override fun text27() = ""; override fun text28() = ""; override fun text29() = ""; override fun text30() = ""
    override fun text31() = ""; override fun text32() = ""; override fun text33() = ""; override fun text34() = ""; override fun text35() = ""; override fun text36() = ""
    override fun text37() = ""; override fun text38() = ""; override fun text39() = ""; override fun text40() = ""; override fun text41() = ""; override fun text42() = ""
    override fun text43() = ""; override fun text44() = ""; override fun text45() = ""; override fun text46() = ""; override fun text47() = ""; override fun text48() = ""
    /**
     * text50 takes two Int parameters and ignores both, so its result never depends on them. Its
     * parameter list must still match the declaration in Strings for the override to compile.
     */
    override fun text49() = ""; override fun text50(first: Int, second: Int) = ""; override fun text51() = ""; override fun text52() = ""; override fun text53() = ""; override fun text54() = ""
    override fun text55() = ""; override fun text56() = ""; override fun text57() = ""; override fun text58() = ""; override fun text59() = ""; override fun text60() = ""
    override fun text61() = ""; override fun text62() = ""; override fun text63() = ""; override fun text64() = ""; override fun text65() = ""; override fun text66() = ""
    override fun text67() = ""; override fun text68() = ""; override fun text69() = ""; override fun text70() = ""; override fun text71() = ""; override fun text72() = ""
    override fun text73() = ""; override fun text74() = ""; override fun text75() = ""; override fun text76() = ""; override fun text77() = ""; override fun text78() = ""
    override fun text79() = ""; override fun text80() = ""; override fun text81() = ""; override fun text82() = ""; override fun text83() = ""; override fun text84() = ""
    override fun text85() = ""; override fun text86() = ""; override fun text87() = ""; override fun text88() = ""; override fun text89() = ""; override fun text90() = ""
    override fun text91() = ""; override fun text92() = ""; override fun text93() = ""; override fun text94() = ""; override fun text95() = ""; override fun text96() = ""
    override fun text97() = ""; override fun text98() = ""; override fun text99() = ""; override fun text100() = ""; override fun text101() = ""; override fun text102() = ""
    override fun text103() = ""; override fun text104() = ""; override fun text105() = ""; override fun text106() = ""; override fun text107() = ""; override fun text108() = ""
    /**
     * text109 likewise accepts a String and returns the empty string regardless of it.
     */
    override fun text109(value: String) = ""; override fun text110() = ""; override fun text111() = ""; override fun text112() = ""; override fun text113() = ""; override fun text114() = ""
    override fun text115() = ""; override fun text116() = ""; override fun text117() = ""; override fun text118() = ""; override fun text119() = ""; override fun text120() = ""
    override fun text121() = ""; override fun text122() = ""; override fun text123() = ""; override fun text124() = ""; override fun text125() = ""; override fun text126() = ""
    override fun text127() = ""; override fun text128() = ""; override fun text129() = ""; override fun text130() = ""; override fun text131() = ""; override fun text132() = ""
    override fun text133() = ""; override fun text134() = ""; override fun text135() = ""; override fun text136() = ""; override fun text137() = ""; override fun text138() = ""
    override fun text139() = ""; override fun text140() = ""; override fun text141() = ""; override fun text142() = ""; override fun text143() = ""; override fun text144() = ""
    override fun text145() = ""; override fun text146() = ""; override fun text147() = ""; override fun text148() = ""; override fun text149() = ""; override fun text150() = ""
    override fun text151() = ""; override fun text152() = ""; override fun text153() = ""; override fun text154() = ""; override fun text155() = ""; override fun text156() = ""
    override fun text157() = ""; override fun text158() = ""; override fun text159() = ""; override fun text160() = ""; override fun text161() = ""; override fun text162() = ""
    override fun text163() = ""; override fun text164() = ""; override fun text165() = ""; override fun text166() = ""; override fun text167() = ""; override fun text168() = ""
    override fun text169() = ""; override fun text170() = ""; override fun text171() = ""; override fun text172() = ""; override fun text173() = ""; override fun text174() = ""
    override fun text175() = ""; override fun text176() = ""; override fun text177() = ""; override fun text178() = ""; override fun text179() = ""; override fun text180() = ""
    override fun text181() = ""; override fun text182() = ""; override fun text183() = ""; override fun text184() = ""; override fun text185() = ""; override fun text186() = ""
    override fun text187() = ""; override fun text188() = ""; override fun text189() = ""; override fun text190() = ""; override fun text191() = ""; override fun text192() = ""
    override fun text193() = ""; override fun text194() = ""; override fun text195() = ""; override fun text196() = ""; override fun text197() = ""; override fun text198() = ""
    override fun text199() = ""; override fun text200() = ""; override fun text201() = ""; override fun text202() = ""; override fun text203() = ""; override fun text204() = ""
    override fun text205() = ""; override fun text206() = ""; override fun text207() = ""; override fun text208() = ""; override fun text209() = ""; override fun text210() = ""
    override fun text211() = ""; override fun text212() = ""; override fun text213() = ""; override fun text214() = ""; override fun text215() = ""; override fun text216() = ""
    override fun text217() = ""; override fun text218() = ""; override fun text219() = ""; override fun text220() = ""; override fun text221() = ""; override fun text222() = ""
    override fun text223() = ""; override fun text224() = ""; override fun text225() = ""; override fun text226() = ""; override fun text227() = ""; override fun text228() = ""
    override fun text229() = ""; override fun text230() = ""; override fun text231() = ""; override fun text232() = ""; override fun text233() = ""; override fun text234() = ""
    override fun text235() = ""; override fun text236() = ""; override fun text237() = ""; override fun text238() = ""; override fun text239() = ""; override fun text240() = ""
    override fun text241() = ""; override fun text242() = ""; override fun text243() = ""; override fun text244() = ""; override fun text245() = ""; override fun text246() = ""
    override fun text247() = ""; override fun text248() = ""; override fun text249() = ""; override fun text250() = ""; override fun text251() = ""; override fun text252() = ""
    override fun text253() = ""; override fun text254() = ""; override fun text255() = ""; override fun text256() = ""; override fun text257() = ""; override fun text258() = ""
    override fun text259() = ""; override fun text260() = ""; override fun text261() = ""; override fun text262() = ""; override fun text263() = ""; override fun text264() = ""
    override fun text265() = ""; override fun text266() = ""; override fun text267() = ""; override fun text268() = ""; override fun text269() = ""; override fun text270() = ""
    override fun text271() = ""; override fun text272() = ""; override fun text273() = ""; override fun text274() = ""; override fun text275() = ""; override fun text276() = ""
    override fun text277() = ""; override fun text278() = ""; override fun text279() = ""; override fun text280() = ""; override fun text281() = ""; override fun text282() = ""
    override fun text283() = ""; override fun text284() = ""; override fun text285() = ""; override fun text286() = ""; override fun text287() = ""; override fun text288() = ""
    override fun text289() = ""; override fun text290() = ""; override fun text291() = ""; override fun text292() = ""; override fun text293() = ""; override fun text294() = ""
    override fun text295() = ""; override fun text296() = ""; override fun text297() = ""; override fun text298() = ""; override fun text299() = ""; override fun text300() = ""
    override fun text301() = ""; override fun text302() = ""; override fun text303() = ""; override fun text304() = ""; override fun text305() = ""; override fun text306() = ""
    override fun text307() = ""; override fun text308() = ""; override fun text309() = ""; override fun text310() = ""; override fun text311() = ""; override fun text312() = ""
    override fun text313() = ""; override fun text314() = ""; override fun text315() = ""; override fun text316() = ""; override fun text317() = ""; override fun text318() = ""
    override fun text319() = ""; override fun text320() = ""; override fun text321() = ""; override fun text322() = ""; override fun text323() = ""; override fun text324() = ""
    override fun text325() = ""; override fun text326() = ""; override fun text327() = ""; override fun text328() = ""; override fun text329() = ""; override fun text330() = ""
    override fun text331() = ""; override fun text332() = ""; override fun text333() = ""; override fun text334() = ""; override fun text335() = ""; override fun text336() = ""
    override fun text337() = ""; override fun text338() = ""; override fun text339() = ""; override fun text340() = ""; override fun text341() = ""; override fun text342() = ""
    override fun text343() = ""; override fun text344() = ""; override fun text345() = ""; override fun text346() = ""; override fun text347() = ""; override fun text348() = ""
    override fun text349() = ""; override fun text350() = ""; override fun text351() = ""; override fun text352() = ""; override fun text353() = ""; override fun text354() = ""
    override fun text355() = ""; override fun text356() = ""; override fun text357() = ""; override fun text358() = ""; override fun text359() = ""; override fun text360() = ""
    override fun text361() = ""; override fun text362() = ""; override fun text363() = ""; override fun text364() = ""; override fun text365() = ""; override fun text366() = ""
    override fun text367() = ""; override fun text368() = ""; override fun text369() = ""; override fun text370() = ""; override fun text371() = ""; override fun text372() = ""
    override fun text373() = ""; override fun text374() = ""; override fun text375() = ""; override fun text376() = ""; override fun text377() = ""; override fun text378() = ""
    override fun text379() = ""; override fun text380() = ""; override fun text381() = ""; override fun text382() = ""; override fun text383() = ""; override fun text384() = ""
    /**
     * The numbering stops at text388. Because the objects below are concrete, any member added to
     * Strings without a body there must get one here or in each object, or they no longer compile.
     */
    override fun text385() = ""; override fun text386() = ""; override fun text387() = ""; override fun text388() = ""
}

/**
 * As an object, each language is a single instance created on first access, with no overrides of
 * its own.
 */
object EnglishStrings : HiddenTexts()
object RussianStrings : HiddenTexts()
object ChineseStrings : HiddenTexts()
object PersianStrings : HiddenTexts()
object KoreanStrings : HiddenTexts()
object TurkmenStrings : HiddenTexts()
object UzbekStrings : HiddenTexts()
object AzerbaijaniStrings : HiddenTexts()
/**
 * To give one language a real text, override the member in that object only; the other objects
 * keep the shared empty value.
 */
object KazakhStrings : HiddenTexts()
