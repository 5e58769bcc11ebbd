/*
 * Runs one race of the player's car against seven opponents, or none when Settings.menuChoice is
 * 1. It also holds the fixed-point math, drawing and encoding helpers that other code calls
 * statically. The constructor builds the cars and camera and calls startRace. After that, each
 * update call advances the cars, ranking, segment and lap tracking, turn-sign flashes and the
 * state machine in updateState, and paint draws the 3D scene, countdown and HUD from that state.
 * state goes from 0 (intro countdown) to 1 (racing) to 2 (ended) through setState, and
 * Settings.menuChoice picks the ending: a checkpoint clock (0), recording and replaying a run
 * beside a saved ghost (1), or a results table (2). Static fields such as track, camera, raceTime,
 * intersectX/intersectY and the transition phase, style and timer are shared between calls, with
 * angles in 368640 units per turn and most fractions using 1024 as 1.0.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceScene {

    // Intersection point found by segmentsIntersect
    public static int intersectX, intersectY;

    /**
     * Shared by randomUpTo and created once when the class loads, so every draw continues the same
     * sequence.
     */
    private static Random random = new Random();
    /**
     * Set by the first initScreen call, so later calls keep the first canvas size and layout.
     */
    public static boolean screenSized = false;

    /**
     * Sine from 0 to a quarter turn in 91 steps of 1024 angle units, scaled so 1024 means 1.0. sin
     * reads entry angle >> 10 and interpolates toward the next entry.
     */
    public static final long[] sinTable = {
        0, 17, 35, 53,
        71, 89, 107, 124,
        142, 160, 177, 195,
        212, 230, 247, 265,
        282, 299, 316, 333,
        350, 366, 383, 400,
        416, 432, 448, 464,
        480, 496, 511, 527,
        542, 557, 572, 587,
        601, 616, 630, 644,
        658, 671, 685, 698,
        711, 724, 736, 748,
        760, 772, 784, 795,
        806, 817, 828, 838,
        848, 858, 868, 877,
        886, 895, 904, 912,
        920, 928, 935, 942,
        949, 955, 962, 968,
        973, 979, 984, 989,
        993, 997, 1001, 1005,
        1008, 1011, 1014, 1016,
        1018, 1020, 1021, 1022,
        1023, 1023, 1024
    };
    // Arctangent lookup table used by atanLookup
    public static int[] atanTable = {
        0, 16690644, 32880479,
        48153384, 62229728, 74973930,
        86369256, 96479729, 105414357,
        113300430, 120266517, 126433105,
        131908340, 136786835, 141150102,
        145067754, 148598985, 151794041,
        154695594, 157339936, 159758012,
        161976285, 164017462, 165901096,
        167644085, 169261088, 170764865,
        172166566, 173475966, 174701664,
        175851253, 176931453, 177948234,
        178906916, 179812249, 180668491,
        181479465, 182248612, 182979042,
        183673564, 184334730, 184964856,
        185566051, 186140241, 186689186,
        187214497, 187717654, 188200015,
        188662833, 189107261, 189534365,
        189945129, 190340468, 190721226,
        191088191, 191442093, 191783613,
        192113386, 192432003, 192740018,
        193037948, 193326278, 193605462,
        193875925, 194138069, 194392269,
        194638879, 194878233, 195110644,
        195336410, 195555809, 195769107,
        195976553, 196178384, 196374824,
        196566085, 196752369, 196933867,
        197110760, 197283221, 197451414,
        197615494, 197775610, 197931905,
        198084511, 198233559, 198379171,
        198521464, 198660550, 198796535,
        198929523, 199059610, 199186891,
        199311455, 199433388, 199552772,
        199669686, 199784207, 199896405,
        200006352, 200114114, 200219756,
        200323339, 200424923, 200524565,
        200622320, 200718241, 200812379,
        200904784, 200995502, 201084580,
        201172061, 201257988, 201342401,
        201425341, 201506846, 201586952,
        201665695, 201743110, 201819229,
        201894086, 201967711, 202040133,
        202111384, 202181490, 202250478,
        202318377, 202385210, 202451003,
        202515780, 202579564, 202642378,
        202704243, 202765182, 202825215,
        202884361, 202942641, 203000072,
        203056674, 203112465, 203167461,
        203221679, 203275136, 203327848,
        203379830, 203431098, 203481665,
        203531546, 203580755, 203629305,
        203677210, 203724483, 203771135,
        203817178, 203862626, 203907488,
        203951777, 203995504, 204038678,
        204081310, 204123411, 204164990,
        204206058, 204246622, 204286693,
        204326280, 204365390, 204404033,
        204442218, 204479951, 204517241,
        204554097, 204590524, 204626532,
        204662126, 204697315, 204732104,
        204766501, 204800513, 204834145,
        204867404, 204900297, 204932829,
        204965005, 204996833, 205028318,
        205059464, 205090278, 205120765,
        205150929, 205180777, 205210313,
        205239541, 205268468, 205297096,
        205325431, 205353478, 205381241,
        205408723, 205435930, 205462865,
        205489533, 205515937, 205542081,
        205567969, 205593605, 205618993,
        205644135, 205669037, 205693700,
        205718129, 205742326, 205766296,
        205790041, 205813564, 205836869,
        205859958, 205882835, 205905502,
        205927962, 205950219, 205972274,
        205994131, 206015792, 206037260,
        206058537, 206079627, 206100530,
        206121251, 206141791, 206162152,
        206182338, 206202349, 206222189,
        206241860, 206261363, 206280702,
        206299877, 206318891, 206337747,
        206356445, 206374989, 206393379,
        206411618, 206429708, 206447651,
        206465447, 206483100, 206500610,
        206517980, 206535211, 206552305,
        206569264, 206586088, 206602781,
        206619342, 206635774, 206652079,
        206668257, 206684310, 206700240,
        206716048, 206731735, 206747304,
        206762754, 206778088, 206793307,
        206808411, 206823404, 206838285,
        206853055, 206867717, 206882271,
        206896719, 206911061, 206925299,
        206939434, 206953467, 206967399,
        206981231, 206994964, 207008600,
        207022139, 207035583, 207048932,
        207062188, 207075350, 207088421,
        207101402, 207114293, 207127094,
        207139808, 207152435, 207164976,
        207177432, 207189803, 207202090,
        207214295, 207226418, 207238460,
        207250422, 207262305, 207274108,
        207285834, 207297483, 207309056,
        207320553, 207331975, 207343323,
        207354597, 207365799, 207376929,
        207387987, 207398975, 207409893,
        207420742, 207431522, 207442234,
        207452879, 207463457, 207473969,
        207484416, 207494798, 207505115,
        207515369, 207525560, 207535688,
        207545754, 207555759, 207565704,
        207575588, 207585412, 207595177,
        207604884, 207614532, 207624123,
        207633657, 207643134, 207652556,
        207661921, 207671232, 207680488,
        207689690, 207698838, 207707934,
        207716976, 207725966, 207734905,
        207743792, 207752628, 207761414,
        207770150, 207778836, 207787473,
        207796061, 207804601, 207813092,
        207821537, 207829934, 207838284,
        207846588, 207854846, 207863059,
        207871226, 207879348, 207887426,
        207895460, 207903450, 207911396,
        207919300, 207927161, 207934979,
        207942756, 207950491, 207958184,
        207965836, 207973448, 207981019,
        207988551, 207996042, 208003495,
        208010908, 208018282, 208025618,
        208032915, 208040175, 208047397,
        208054582, 208061730, 208068841,
        208075916, 208082954, 208089957,
        208096923, 208103855, 208110751,
        208117613, 208124440, 208131233,
        208137992, 208144717, 208151408,
        208158067, 208164692, 208171284,
        208177844, 208184372, 208190867,
        208197331, 208203763, 208210163,
        208216533, 208222872, 208229180,
        208235457, 208241704, 208247922,
        208254109, 208260267, 208266395,
        208272495, 208278565, 208284606,
        208290619, 208296604, 208302561,
        208308489, 208314390, 208320263,
        208326109, 208331928, 208337719,
        208343484, 208349222, 208354934,
        208360620, 208366279, 208371913,
        208377521, 208383103, 208388660,
        208394192, 208399699, 208405181,
        208410638, 208416071, 208421479,
        208426863, 208432223, 208437559,
        208442872, 208448161, 208453427,
        208458669, 208463888, 208469085,
        208474258, 208479409, 208484538,
        208489644, 208494728, 208499789,
        208504829, 208509848, 208514844,
        208519819, 208524773, 208529705,
        208534617, 208539507, 208544377,
        208549226, 208554055, 208558863,
        208563651, 208568418, 208573166,
        208577894, 208582602, 208587290,
        208591959, 208596608, 208601238,
        208605849, 208610441, 208615014,
        208619568, 208624103, 208628620,
        208633118, 208637598, 208642060,
        208646504, 208650929, 208655337,
        208659727, 208664099, 208668454,
        208672791, 208677111, 208681413,
        208685699, 208689967, 208694218,
        208698452, 208702670, 208706871,
        208711055, 208715223, 208719375,
        208723510, 208727629, 208731732,
        208735819, 208739890, 208743946,
        208747985, 208752009, 208756018,
        208760011, 208763988, 208767951,
        208771898, 208775830, 208779747,
        208783649, 208787537, 208791409,
        208795267, 208799111, 208802940,
        208806754, 208810554, 208814340,
        208818112, 208821869, 208825613,
        208829342, 208833058, 208836760,
        208840448, 208844123, 208847784,
        208851432, 208855066, 208858687,
        208862294, 208865889, 208869470,
        208873038, 208876593, 208880136,
        208883665, 208887182, 208890686,
        208894178, 208897657, 208901123,
        208904577, 208908019, 208911448,
        208914865, 208918270, 208921663,
        208925044, 208928413, 208931770,
        208935115, 208938448, 208941770,
        208945080, 208948378, 208951665,
        208954940, 208958204, 208961457,
        208964698, 208967928, 208971147,
        208974355, 208977552, 208980738,
        208983913, 208987077, 208990230,
        208993372, 208996504, 208999624,
        209002735, 209005835, 209008924,
        209012003, 209015071, 209018129,
        209021177, 209024214, 209027242,
        209030259, 209033266, 209036263,
        209039250, 209042227, 209045194,
        209048152, 209051099, 209054037,
        209056965, 209059884, 209062793,
        209065692, 209068582, 209071462,
        209074333, 209077195, 209080047,
        209082890, 209085724, 209088549,
        209091364, 209094171, 209096968,
        209099756, 209102536, 209105306,
        209108068, 209110821, 209113564,
        209116300, 209119026, 209121744,
        209124453, 209127154, 209129846,
        209132529, 209135204, 209137871,
        209140529, 209143179, 209145821,
        209148454, 209151079, 209153696,
        209156305, 209158906, 209161498,
        209164083, 209166660, 209169228,
        209171789, 209174342, 209176887,
        209179424, 209181953, 209184475,
        209186988, 209189495, 209191993,
        209194484, 209196968, 209199443,
        209201912, 209204373, 209206826,
        209209272, 209211711, 209214142,
        209216566, 209218983, 209221393,
        209223795, 209226190, 209228578,
        209230959, 209233333, 209235700,
        209238059, 209240412, 209242758,
        209245097, 209247429, 209249754,
        209252073, 209254384, 209256689,
        209258987, 209261279, 209263563,
        209265841, 209268113, 209270378,
        209272636, 209274888, 209277133,
        209279371, 209281604, 209283830,
        209286049, 209288262, 209290469,
        209292669, 209294864, 209297051,
        209299233, 209301409, 209303578,
        209305741, 209307898, 209310049,
        209312194, 209314332, 209316465,
        209318592, 209320713, 209322828,
        209324936, 209327039, 209329137,
        209331228, 209333313, 209335393,
        209337467, 209339535, 209341597,
        209343654, 209345705, 209347751,
        209349790, 209351824, 209353853,
        209355876, 209357893, 209359905,
        209361912, 209363913, 209365908,
        209367898, 209369883, 209371862,
        209373836, 209375804, 209377768,
        209379726, 209381678, 209383626,
        209385568, 209387505, 209389437,
        209391363, 209393285, 209395201,
        209397112, 209399018, 209400919,
        209402815, 209404706, 209406592,
        209408473, 209410349, 209412220,
        209414086, 209415948, 209417804,
        209419655, 209421502, 209423344,
        209425181, 209427013, 209428840,
        209430663, 209432481, 209434294,
        209436102, 209437906, 209439705,
        209441500, 209443290, 209445075,
        209446855, 209448631, 209450403,
        209452170, 209453932, 209455690,
        209457444, 209459193, 209460937,
        209462677, 209464413, 209466144,
        209467871, 209469593, 209471311,
        209473025, 209474735, 209476440,
        209478141, 209479837, 209481529,
        209483218, 209484901, 209486581,
        209488257, 209489928, 209491595,
        209493258, 209494917, 209496571,
        209498222, 209499869, 209501511,
        209503150, 209504784, 209506414,
        209508041, 209509663, 209511281,
        209512896, 209514506, 209516113,
        209517715, 209519314, 209520909,
        209522500, 209524087, 209525670,
        209527249, 209528825, 209530396,
        209531964, 209533528, 209535089,
        209536645, 209538198, 209539747,
        209541293, 209542835, 209544373,
        209545907, 209547438, 209548965,
        209550488, 209552008, 209553524,
        209555037, 209556546, 209558051,
        209559553, 209561051, 209562546,
        209564037, 209565525, 209567010,
        209568490, 209569968, 209571441,
        209572912, 209574379, 209575842,
        209577303, 209578759, 209580213,
        209581663, 209583109, 209584552,
        209585992, 209587429, 209588862,
        209590292, 209591719, 209593142,
        209594562, 209595979, 209597393,
        209598803, 209600210, 209601614,
        209603015, 209604413, 209605807,
        209607198, 209608586, 209609971,
        209611353, 209612731, 209614107,
        209615479, 209616848, 209618215,
        209619578, 209620938, 209622295,
        209623649, 209624999, 209626347,
        209627692, 209629034, 209630373,
        209631709, 209633042, 209634372,
        209635699, 209637023, 209638344,
        209639662, 209640977, 209642289,
        209643599, 209644905, 209646209,
        209647510, 209648808, 209650103,
        209651395, 209652685, 209653971,
        209655255, 209656536, 209657814,
        209659090, 209660362, 209661632,
        209662899, 209664164, 209665426,
        209666684, 209667941, 209669194,
        209670445, 209671693, 209672938,
        209674181, 209675421, 209676658,
        209677893, 209679125, 209680355,
        209681581, 209682806, 209684027,
        209685246, 209686463, 209687676,
        209688888, 209690096, 209691302,
        209692506, 209693707, 209694906,
        209696101, 209697295, 209698486,
        209699674, 209700860, 209702044,
        209703224, 209704403, 209705579,
        209706752, 209707924, 209709092,
        209710258, 209711422, 209712584,
        209713743, 209714899, 209716053,
        209717205, 209718354, 209719501,
        209720646, 209721788, 209722928,
        209724066, 209725201, 209726334,
        209727465, 209728593, 209729719,
        209730843, 209731964, 209733083,
        209734200, 209735314, 209736427,
        209737537, 209738644, 209739750,
        209740853, 209741954, 209743053,
        209744150, 209745244, 209746336,
        209747426, 209748514, 209749599,
        209750683, 209751764, 209752843,
        209753920
    };
    /**
     * Four key words for xteaBlock, picked by sum & 3 in one half-round and by (sum >> 11) & 3 in
     * the other.
     */
    public static int[] xteaKey = {0, 0, 0, 0};
    /**
     * Set through setDisplayMode. paint sets its grey background colour only when this is 0;
     * otherwise the fill uses whatever colour the Graphics already holds.
     */
    public static int colorMode = 0;
    
    /**
     * Returns the sine of an angle in 368640-per-turn units, scaled by 1024. The angle is wrapped
     * into 0..368639, folded onto 0..92160 with a separate sign, looked up and linearly
     * interpolated. Example: sin(92160) = 1024 and sin(276480) = -1024.
     */
    public static long sin(int angle) {
        int sign = 0;
		long a;

		// Fold the angle into the first quadrant, keeping the sign apart
		if ((angle =  mod(angle, 368640)) <= 92160) {
			// sign is set in every branch, because mod leaves 0..368639 and the four ranges cover
			// all of it. The second and fourth ranges mirror the angle: 100000 reads the table at
			// 84320 with a positive sign, and 300000 reads at 68640 with a negative sign.
			sign = 1;
		} else if (angle > 92160 && angle <= 184320) {
			angle = 184320 - angle;
			sign = 1;
		} else if (angle > 184320 && angle <= 276480) {
			angle = angle - 184320;
			sign = -1;
		} else if (angle > 276480 && angle <= 368640) {
			angle = 368640 - angle;
			sign = -1;
		}

       // The index is angle >> 10 (0..90), and the low 10 bits weight the step to the next entry.
       // Example angle 1500: index 1, fraction 476, so 17 + ((35 - 17) * 476 >> 10) = 17 + 8 = 25.
       // At index 90 the wrapped next index is 0, but the fraction there is always 0, so it adds
       // nothing.
       a = sinTable[angle >> 10] + ((sinTable[mod((angle >> 10) + 1, sinTable.length)] - sinTable[angle >> 10]) * ((angle - ((angle >> 10) << 10)) ) >> 10);
       return sign * a;
    }

    /**
     * Reads sin a quarter turn (92160) ahead, so cos(0) = sin(92160) = 1024.
     */
    public static long cos(int angle) {
        return sin(angle + 92160);
    }

    public static int absInt(int value) {
    	if(value>0) return value;
    	else return -value;
    }

    private static long absLong(long value) {
    	if(value>0) return value;
    	else return -value;
    }
    
    public static float absFloat(float val) {
        return val > 0 ? val : -val;
    }

    public static float signFloat(float val) {
        if (val > 0) return 1;
        if (val < 0) return -1;
        return 0;
    }

    /**
     * Moves current toward target by step, clamping at target.
     */
    public static int approach(int curr, int target, int step) {
        // Example approach(10, 3, 4): the gap 7 is not below 4, so the result is 6. Then
        // approach(6, 3, 4) has a gap of 3 and snaps to 3. A gap exactly equal to step moves by
        // step and lands on target anyway.
        if (absInt(curr - target) < step) {
            return target;
        } else if (curr > target) {
            return curr - step;
        } else {
        return curr + step;
    }
    }

    public static float approachFloat(float curr, float target, float step) {
        // Same rule as approach for floats. A gap below step snaps to target, and a larger gap
        // moves by step, so repeated calls settle exactly on target without passing it.
        if (Math.abs(target - curr) < step) {
            return target;
        } else if (curr > target) {
            return curr - step;
        } else {
            return curr + step;
        }
    }
    
    /**
     * For a positive divisor the result lies in 0..divisor-1, e.g. mod(-5, 360) = 355. A divisor
     * of 0 throws ArithmeticException.
     */
    public static int mod(int value, int divisor) {
    	if((value % divisor) >= 0) return value % divisor;
    	else return (value % divisor) + divisor;
    }

    /**
     * Maps a non-negative tangent scaled by 1024 to an angle in the 6432-per-turn units that
     * atan2Angle uses. tangent >> 7 picks a table entry every 128 (one eighth of 1.0), and the
     * remainder interpolates linearly to the next entry. Tangents past the table take its last
     * entry, and the table value is shifted down by 17 at the end. A negative tangent gives the
     * negated angle.
     */
    private static int atanLookup(int tangent) {
        int score;
        int index;
        if (absInt(index = tangent >> 7) < atanTable.length - 1) {
            int frac = absInt(tangent - (index << 7));
            // The entry difference is multiplied by frac (0..127) before dividing by 128, which
            // keeps the sub-step precision. For a negative tangent, frac is taken as a magnitude.
            score = atanTable[absInt(index)] + (atanTable[absInt(index + 1)] - atanTable[absInt(index)]) * frac / 128;
        } else {
            score = atanTable[atanTable.length - 1];
        }
        // The shift happens after the sign is applied, and it rounds negatives toward minus
        // infinity. So atanLookup(-t) can be one less than -atanLookup(t).
        return (tangent < 0 ? -score : score) >> 17;
    }
    
    // Converts from radians scaled by 1024 (6432 per turn) to 368640-per-turn units
    public static int radiansToAngle(int radians)
    {
        // Example: 1608, a quarter turn, becomes 368640 * 1608 / 6432 = 92160. The long multiply
        // keeps 368640 * radians from overflowing int.
        return (int) (368640L * radians / 6432L);
    }
    
    // Converts from 368640-per-turn units to radians scaled by 1024 (6432 per turn)
    public static int angleToRadians(int angle)
    {
        // Example: 184320, half a turn, becomes 6432 * 184320 / 368640 = 3216. The division
        // truncates toward zero.
        return (int) (6432L * angle / 368640L);
    }
    
    /**
     * y is the y difference and x the x difference. The result is in 6432-per-turn units and
     * lies in -1608..4824, not 0..6431. When x is 0 it returns 1608 for y >= 0 and 4824 otherwise.
     */
    public static int atan2Angle(long y, long x)
    {
    	int result;
        if (x == 0L) {
            return y >= 0L ? 1608 : 4824;
        } else {
            // The tangent is |y| * 1024 / |x|, which is never negative, so atanLookup returns the
            // first-quadrant angle and the branches below move it into the right quadrant.
            // Example: y equal to x gives 1024, table index 8.
            result = atanLookup((int) (absLong(y << 10) / absLong(x)));
        }
        // With x negative and y not negative, the angle is mirrored across the quarter turn: a
        // first-quadrant a becomes 3216 - a.
        if(x < 0L && y >= 0L) {
        	result = 3216 - result;
        }
        else if(x < 0L && y < 0L) {
        	// With both negative, the result is half a turn plus a.
        	result = 3216 + result;
        }
        else if(x >= 0L && y < 0L) {
        	// The fourth quadrant comes back as a negative angle rather than 6432 - a.
        	result = -result;
        }
        return result;
    }

    /**
     * Returns the absolute angular difference between two angles, properly wrapping at the full circle.
     */
    public static int angleDifference(int angle1, int angle2) {
    	int a = mod(angle1, 368640);
    	int b = mod(angle2, 368640);
    	// Example: 10000 and 360000 give d = 350000, which is more than half a turn, so the result
    	// is 368640 - 350000 = 18640. Results lie in 0..184320.
    	int d = absInt(a - b);
    	if (d > 184320)
    		return absInt(368640) - d;
    	else
    		return d;
    }

    /**
     * Linear interpolation: {@code a + (b-a) * t / 1024}. The {@code t} parameter is fixed-point where 1024 = 1.0.
     */
    public static int lerp(int from, int to, int t)
    {
        // (to - from) * t is an int product and must fit in 32 bits. t outside 0..1024
        // extrapolates.
        return from + (to - from) * t / 1024;
    }

    /**
     * Linear interpolation of angles using shortest-path wrapping. Handles angle wraparound by selecting the short way around the circle.
     */
    public static int lerpAngle(int from, int to, int t)
    {
        from = mod(from, 368640);
        to = mod(to, 368640);
        int diff = to - from;
        if (diff >= 0) {
            // Example: from 360000 to 10000 gives diff -350000, so to becomes 378640, and t = 512
            // returns 369320. The result is not wrapped again, so it can fall outside 0..368639,
            // and callers apply mod when they need that range.
            if (diff >= 184320) to = to - 368640;
        } else {
            if (diff < -184320) to = to + 368640;
        }
        return lerp(from, to, t);
    }

    /**
     * Interpolates inside a cell from four corner values with 1024-scaled fractions. The cell is
     * split along the diagonal from h00 to h11, and the plane of whichever triangle holds the
     * point is used. The result is h10 at fractionX 1024 with fractionY 0, h01 at fractionX 0 with
     * fractionY 1024, and h11 when both are 1024.
     */
    public static int blendPosition(int h00, int h10, int h01, int h11, int fractionX, int fractionY)
    {
        int newx;
        int newy;
        // fractionX >= fractionY selects the h00-h10-h11 triangle. newy walks the h10-h11 edge,
        // newx is shifted from h00 by the same amount, and the final lerp gives h00 + (h10 -
        // h00)fx + (h11 - h10)fy. Example h00 0, h10 100, h11 300, fx 512, fy 256: newy 150, newx
        // 50, result 100.
        if (fractionX >= fractionY) {
            newy = lerp(h10, h11, fractionY);
            newx = h00 + (newy - h10);
        } else {
            // Otherwise the h00-h01-h11 triangle gives h00 + (h01 - h00)fy + (h11 - h01)fx. Both
            // triangles agree on the diagonal where fx equals fy, so there is no seam.
            newx = lerp(h00, h01, fractionY);
            newy = h11 + (newx - h01);
        }
        return lerp(newx, newy, fractionX);
    }

    /**
     * Interpolates from {@code a} to {@code b} as {@code x} goes from 0 to {@code n}, clamped at both ends.
     */
    private static int interpolate(int a, int b, long x, long n)
    {
        // Example from startRace: a = 0, b = 59, x = 50, n = 100 gives (50 << 10) / 100 = 512,
        // then 512 * 59 >> 10 = 29.
        if (x <= 0L) return a;
        if (x >= n) return b;
        // The division is reached only when 0 < x < n, so n is positive there. The
        // fraction is taken to 1/1024 first, so results step in 1024ths of the range.
        return (int) (a + ((x << 10) / n * (b - a) >> 10));
    }
    
    /**
     * Linear interpolation with {@code float} values and 0.0-1.0 factor.
     * @param from start value
     * @param to end value
     * @param t interpolation factor (0.0 to 1.0)
     * @return interpolated value
     */
    public static final float lerpFloat(float from, float to, float t)
    {
        // Unlike lerp, t is clamped here: values at or below 0 return from, and values at or above
        // 1 return to.
        if (t <= 0.0F) {
            return from;
        }
        if (t >= 1.0F) {
            return to;
        } else {
            return from + t * (to - from);
        }
    }    
    
    /**
     * Tests whether segments (x1,y1)-(x2,y2) and (x3,y3)-(x4,y4) cross, using 12-bit fixed-point
     * positions along each segment. On a hit it stores the crossing in intersectX and intersectY.
     * Example: (0,0)-(10,0) against (5,-5)-(5,5) gives denom 100, w1 = 50 * 4096 / 100 = 2048 and
     * w2 = 2048. Both lie inside 0..4096, so the point is (5, 0).
     */
    public static boolean segmentsIntersect(long x1, long y1, long x2, long y2, long x3, long y3, long x4, long y4)
    {
        long dx1 = x2 - x1;
        long dy1 = y2 - y1;
        long dx2 = x4 - x3;
        long dy2 = y4 - y3;
        // Cross product of the two direction vectors. It is 0 when the segments are parallel or
        // one has zero length, and then no intersection is reported.
        long denom = dy2 * dx1 + (-dx2) * dy1;
        long w1;
        boolean intersect;
        if(denom == 0L)
        {
            // For parallel segments, this product is 0 when the first start point lies on the line
            // through the second segment, so the segments are collinear. That case only prints a
            // warning and still returns false.
            long cross = (x1 - x3) * dy2 + (y1 - y3) * (-dx2);
            if(cross == 0L)
                System.out.println("WARNING!! COINCIDENT SEGMENTS");
            intersect = false;
            w1 = -1L;
        } else
        {
            try
            {
                // w1 and w2 are the crossing's positions along each segment in 4096ths, where 0 is
                // the start and 4096 the end. The divisor for w2 works out to -denom, so it is
                // non-zero whenever this branch runs.
                w1 = (dy2 * (x3 - x1) + (-dx2) * (y3 - y1) << 12) / denom;
                long w2 = (dy1 * (x1 - x3) + (-dx1) * (y1 - y3) << 12) / (dy1 * (x4 - x3) + (-dx1) * (y4 - y3));
                // The bounds are inclusive, so touching at an endpoint counts as a hit.
                intersect = w1 >= 0L && w1 <= 4096L && w2 >= 0L && w2 <= 4096L;
            }
            catch(ArithmeticException err)
            {
                w1 = 0L;
                intersect = false;
            }
        }
        if(intersect)
        {
            // The point is taken along the first segment only. On a miss, intersectX and
            // intersectY keep the values from the last hit.
            RaceScene.intersectX = (int)((x1 << 12) + dx1 * w1 >> 12);
            RaceScene.intersectY = (int)((y1 << 12) + dy1 * w1 >> 12);
        }
        return intersect;
    }
    
    public static long distanceSquared(long x1, long y1, long x2, long y2)
    {
        // This equals (x2 - x1)^2 + (y2 - y1)^2 written out. The expanded products are
        // larger than the squared differences, so they reach the long range sooner.
        return x2 * x2 + x1 * x1 - 2L * x1 * x2 + (y2 * y2 + y1 * y1 - 2L * y2 * y1);
    }

    /**
     * Returns the smaller of two int values.
     */
    public static int min(int a, int b)
    {
        return a >= b ? b : a;
    }

    public static short readShort(byte[] data, int offset)
    {
        // Big-endian: the byte at offset is the high one. Example: bytes 0xFF, 0xFE give 0xFFFE,
        // which the cast turns into -2.
        return (short)((data[offset] & 0xff) << 8 | data[offset + 1] & 0xff);
    }

    public static int readInt(byte[] data, int offset)
    {
        // Big-endian 32-bit read of four bytes. A high byte of 0x80 or more gives a negative int,
        // and offset + 3 must lie inside data.
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
    }
    
    public static int randomUpTo(int max)
    {
    	int res;
    	// Negative draws are flipped to positive before the modulo. Example: max 3, as
    	// updateReplayCamera passes, gives 0..3.
    	if((res = random.nextInt()) < 0) res = -1 * res;
    	// Taking the value modulo max + 1 lets max itself be returned.
    	return res % (max + 1);
    }

    public static void drawBevelRect(Graphics g, int x, int y, int width, int height, int color, int border)
    {
        // Uses style 1, so the top and left edges come out lighter and the bottom and right edges
        // darker.
        drawBevelRect(g, x, y, width, height, color, border, 1);
    }

    public static void drawBevelRect(Graphics g, int x, int y, int width, int height, int color, int border, int style)
    {
        g.setColor(color);
        g.fillRect(x, y, width, height);
        int color2;
        int color3;
        // With style 0 the top and left edges are darker and the bottom and right lighter, and any
        // other value reverses that. The bottom and right edges are drawn last, so they own the
        // overlapping corners.
        if(style == 0)
        {
            color2 = shadeColor(color, -100);
            color3 = shadeColor(color, 100);
        } else
        {
            color2 = shadeColor(color, 100);
            color3 = shadeColor(color, -100);
        }
        g.setColor(color2);
        g.fillRect(x, y, border, height);
        g.fillRect(x, y, width, border);
        g.setColor(color3);
        g.fillRect(x, (y + height) - border, width, border);
        g.fillRect((x + width) - border, y, border, height);
    }

    /**
     * Adds delta to each of the three low bytes and clamps each to 0..255; the lowest byte is
     * named r and bits 16 to 23 are named b. Example: 0xff2C6A0A with +100 turns 0x0A into 110,
     * 0x6A into 206 and 0x2C into 144, giving 0xff90CE6E.
     */
    public static int shadeColor(int color, int delta)
    {
        int r = color & 0xff;
        int g = (color & 0xff00) >> 8;
        int b = (color & 0xff0000) >> 16;
        r += delta;
        g += delta;
        b += delta;
        if(r > 255)
            r = 255;
        if(r < 0)
            r = 0;
        if(g > 255)
            g = 255;
        if(g < 0)
            g = 0;
        if(b > 255)
            b = 255;
        if(b < 0)
            b = 0;
        // The top byte is always forced to 0xff, whatever alpha the input had.
        return 0xff000000 | (b & 0xff) << 16 | (g & 0xff) << 8 | r & 0xff;
    }

    /**
     * The rect is {srcX, srcY, width, height} in the source image. The clip is narrowed to the
     * target box, the image is shifted so the rect lands at (x, y), and the old clip is
     * restored. 20 is TOP | LEFT.
     */
    public static void drawSprite(Graphics g, Image image, byte rect[], int x, int y)
    {
        // The clip is saved first because clipRect intersects with the current clip and would
        // otherwise leave it narrowed for later drawing. Callers in paint reset the clip to the
        // full screen before each sprite, so the box alone limits the sprite.
        int oldclipx = g.getClipX();
        int oldclipy = g.getClipY();
        int oldclipwidth = g.getClipWidth();
        int oldclipheight = g.getClipHeight();
        g.clipRect(x, y, rect[2], rect[3]);
        g.drawImage(image, x - rect[0], y - rect[1], 20);
        g.setClip(oldclipx, oldclipy, oldclipwidth, oldclipheight);
    }

    /**
     * Same steps as the byte[] overload, for int rect tables such as dialRects.
     */
    private static void drawSprite(Graphics g, Image image, int rect[], int x, int y)
    {
        int oldclipx = g.getClipX();
        int oldclipy = g.getClipY();
        int oldclipwidth = g.getClipWidth();
        int oldclipheight = g.getClipHeight();
        g.clipRect(x, y, rect[2], rect[3]);
        g.drawImage(image, x - rect[0], y - rect[1], 20);
        g.setClip(oldclipx, oldclipy, oldclipwidth, oldclipheight);
    }

    /**
     * Splits time in milliseconds into minutes (fields bit 4), seconds (bit 2) and hundredths (bit
     * 1), each zero-padded to two digits and joined by colons. Example: 83456 ms with 7 gives 01,
     * then :23, then :45, so 01:23:45; with 3 it gives 23:45. Minutes are not wrapped, so 100
     * minutes print as three digits.
     */
    public static String formatTime(long time, int fields)
    {
        long millis = time;
        time /= 60000L;
        String text = new String();
        if((fields & 4) == 4)
        {
            if(time < 10L)
                text = text + "0";
            text = text + time;
        }
        // millis keeps the remainder under a minute, then under a second, so each field reads only
        // its own part.
        time = (millis %= 60000L) / 1000L;
        if((fields & 2) == 2)
        {
            if(time < 10L)
                text = text + ":0";
            else
                text = text + ":";
            text = text + time;
        }
        time = (millis %= 1000L) / 10L;
        if((fields & 1) == 1)
        {
            if(time < 10L)
                text = text + ":0";
            else
                text = text + ":";
            text = text + time;
        }
        // Only a leading colon left by a skipped earlier field is removed. At least one field bit
        // must be set, because charAt(0) on the empty text throws StringIndexOutOfBoundsException.
        if(text.charAt(0) == ':')
            text = text.substring(1);
        return text;
    }
    
    /**
     * Fills the box (left, top, width, height) with copies of image, clipped to the box, and
     * restores the previous clip at the end. A zero width or height returns before the clip is
     * touched.
     */
    public static void tileImage(Graphics g, Image image, int left, int top, int width, int height, int offsetX, int offsetY)
    {
        if(height == 0 || width == 0)
            return;
        // startx and starty fall in (-size, 0], so the tiling keeps phase with the (offsetX,
        // offsetY) offset. Example: width 16 and offsetX 5 put the first column 11 pixels left of
        // the box.
        int startx = mod(offsetX, image.getWidth());
        int starty = mod(offsetY, image.getHeight());
        if(startx != 0)
            startx -= image.getWidth();
        if(starty != 0)
            starty -= image.getHeight();
        int x = left;
        int oldclipx = g.getClipX();
        int oldclipy = g.getClipY();
        int oldclipwidth = g.getClipWidth();
        int oldclipheight = g.getClipHeight();
        g.clipRect(left, top, width, height);
        int offx = startx;
        // Each column starts by adding offx: the first pass adds the negative start shift, and
        // later passes add one image width. The loop stops once the next column would start at or
        // past the right edge, and the inner loop does the same for rows.
        while(x + offx < left + width) 
        {
            x += offx;
            int y = top;
            for(int offy = starty; y + offy < top + height;)
            {
                y += offy;
                offy = image.getHeight();
                g.drawImage(image, x, y, 20);
            }

            offx = image.getWidth();
        }
        g.setClip(oldclipx, oldclipy, oldclipwidth, oldclipheight);
    }

    public static void drawFramedImage(Graphics g, Image tile, int x, int y, int width, int height)
    {
        // Draws a 1-pixel black border, a 1-pixel white border inside it, and the tile filling the
        // rest, 2 pixels in from each edge.
        g.setColor(0xff000000);
        g.drawRect(x, y, width - 1, height - 1);
        g.setColor(0xffffffff);
        g.drawRect(x + 1, y + 1, width - 3, height - 3);
        tileImage(g, tile, x + 2, y + 2, width - 4, height - 4, 0, 0);
    }

    public static void drawFramedText(Graphics g, Image tile, String text, TextRenderer font, int x, int y, int width, int height)
    {
        g.setColor(0xff000000);
        g.drawRect(x, y, width - 1, height - 1);
        g.setColor(0xffffffff);
        g.drawRect(x + 1, y + 1, width - 3, height - 3);
        tileImage(g, tile, x + 2, y + 2, width - 4, height - 4, 0, 0);
        // The text is placed at the box centre, (x + width / 2, y + height / 2), with anchor 3.
        font.drawString(g, text, x + width / 2, y + height / 2, 3);
    }

    /**
     * Static, so every RaceScene and the static helpers here share the one track the constructor
     * takes from GameMIDlet.track.
     */
    public static Track   track;
    /**
     * Static so that toggleView can change its phase without an instance. The constructor creates
     * it and points it at the player's car.
     */
    public static IntroCamera  camera;
    /**
     * cars[0] is the player's car and cars[1..opponentCount] are the opponents. Ranking, recording
     * and the HUD all read cars[0].
     */
    public Car cars[];
    /**
     * Non-null only after startRace in menuChoice 1 finds a saved recording. It is updated and
     * drawn beside the other cars but is not ranked.
     */
    public Car ghostCar;
    public Settings         menu;
    /**
     * 7 opponents, or 0 when Settings.menuChoice is 1. The cars array is one longer than this.
     */
    public byte           opponentCount = 7;
    /**
     * Race time in milliseconds. update advances it only while state is 1, and startRace resets
     * it. Flash timing, finish times and the timer box all read it.
     */
    public static int raceTime;
    public boolean wrongWay;
    /**
     * Counts painted HUD frames. As a byte it wraps to negative values after 127, and paint
     * applies mod so the blink test still gets 0..9.
     */
    public byte frameCounter;
    /**
     * Signed count of segment steps since the start; backward steps lower it. lapPosition /
     * pathNodes.length is the number of completed laps.
     */
    private int             lapPosition;
    private int             currentSegment;
    /**
     * The segment from the previous update, compared with currentSegment to detect entering a new
     * segment.
     */
    public int             previousSegment;
    /**
     * raceTime when the current turn sign started. update clears flashing once more than 1000 ms
     * of race time have passed.
     */
    private long flashStartTime;
    private boolean         flashing;
    /**
     * Index into GameMIDlet.turnSignImages, 0 to 3, chosen by update from the turn direction and
     * the tile type.
     */
    private byte            flashType;
    /**
     * 0 while the intro camera counts down, 1 while racing, 2 after the race ends. setState makes
     * the moves between them.
     */
    public int       state;
    /**
     * The run recorded in menuChoice 1, three shorts per sample (x / 10, y / 10, angle / 100). The
     * 1026 entries hold exactly 342 samples, and recording stops when the buffer is full.
     */
    public static short recordBuffer[] = new short[1026];
    /**
     * Updates left until the next sample. It resets to 20 after each sample and is 0 after
     * startRace, so the first update takes a sample at once.
     */
    public int recordCountdown;
    public int recordCount;
    /**
     * Per-track starting time in milliseconds for menuChoice 0, indexed by Settings.selectedTrack
     * and added to lapBonus at the start.
     */
    public static final int timeBonus[] = {
        36000, 30000, 27000, 50000, 30000, 45000, 36000, 36000
    };
    /**
     * Per-track milliseconds added to remainingTime at each checkpoint and once at the start.
     * Example for track 0: the clock starts at 13000 + 36000 = 49000 ms.
     */
    public static final int lapBonus[] = {
        13000, 13000, 12000, 10000, 12000, 12000, 11000, 13000
    };
    /**
     * The next entry of track.checkpoints the player must enter. It wraps to 0 after the last
     * entry.
     */
    public int             checkpointIndex;
    public int             pitIndex;
    /**
     * Milliseconds left in menuChoice 0. The race ends when it falls below 0, and paint shows it
     * shifted right by 10, so 49000 shows as 47.
     */
    public int             remainingTime;
    public int             elapsedTime;
    /**
     * Source rects {x, y, width, height} in GameMIDlet.displayImage. Entry 0 sits above the lap
     * count, 1 above the place, 2 is the blinking centred sprite and 3 the bottom-left sprite. The
     * lap sprite's x is computed from entry 2's width.
     */
    public static byte      hudRects[][] = {
            {0, 0, 19, 8}, {12, 0, 20, 8}, {0, 8, 31, 30}, {32, 0, 7, 5}
     };
     
     /**
      * Per-bike dial faces in GameMIDlet.dialsImage, each 38 by 34 and stacked vertically, indexed
      * by Settings.selectedBike.
      */
     public static final int dialRects[][] = {
    	 {0, 0, 38, 34}, {0, 34, 38, 34}, {0, 68, 38, 34}, {0, 102, 38, 34}
     };
     
     /**
      * Three values per bike, passed to the player's Car and indexed by Settings.selectedBike;
      * opponents get null instead.
      */
     public static float     carParams[][] = {
            {111f, 1700f, 500f}, {100f, 1500f, 1500f}, {110f, 1000f, 1500f}, {95f, 1500f, 1500f}
     };
     
     public static byte      segmentStyles[][] = {{3, 3, 8}, {5, 5, 6}, {6, 10, 7}, {8, 9, 4}};
    
    /**
     * Needle base for each speed band, in 0..8000 dial units. drawSpeedometer reads entry
     * segmentIndex - 1.
     */
    public static int speedSteps[] = new int[]{0, 3000, 4000, 4000, 5000, 5000};
    
    /**
     * Transition state shared by the static helpers: phase 1 closes the screen to black and phase
     * 0 opens it, phaseTimer counts the 500 ms run down, and transitionStyle picks the drawing.
     */
    public static int phase;
    public static int transitionStyle;
    public static int phaseTimer;
    /**
     * Milliseconds left on the current replay camera view. updateReplayCamera picks a new view
     * when it runs out.
     */
    public int viewTimer;

    /**
     * Builds the race for the current Settings. It sets screen state 7 and creates the menu, the
     * player's car with its bike parameters and the opponents cycling through four bike models. It
     * then creates the camera following cars[0], hands the camera and skybox to Renderer, and lays
     * out the grid through startRace.
     */
    public RaceScene()
    {
        Settings.screenState = 7;
        menu = new Settings();
        track = GameMIDlet.track;
        switch(Settings.menuChoice)
        {
        case 1: 
            opponentCount = 0;
            break;

        default:
        	opponentCount = 7;
        }
        cars = new Car[opponentCount + 1];
        cars[0] = new Car(GameMIDlet.playerBike, 0, null, carParams[Settings.selectedBike]);
        for(int n = 0; n < opponentCount; n++)
        	cars[n + 1] = new Car(GameMIDlet.bikes[n % 4], 1, null, null);

        camera = new IntroCamera(cars[0].model, 10, 4096, 512, 512);
        camera.car = cars[0];
        Renderer.setCamera(camera);
        Renderer.setBackground(GameMIDlet.skybox);
        startRace();
    }
    
    /**
     * Draws one frame in a fixed order: the background fill and Renderer scene, then the track,
     * cars, ghost and countdown, then Renderer.present. The HUD follows unless the race has ended,
     * and the bottom-left sprite and the menu are drawn last, on top.
     */
    public final void paint(Graphics g)
    {
    	if(RaceScene.colorMode==0)
			g.setColor(0xFF685858);
        g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);        
    	
    	Renderer.render(g);

        try{
	        Renderer.setLightEnabled(false);
	        track.drawAroundPlayer();
	        Renderer.setLightEnabled(true);
	        Renderer.flushFrame();
	
	        // Draw opponent cars
	        for (int n = 0; n < opponentCount; n++) {
	        	// An opponent is drawn only when its lap count is not ahead of the player's, so
	        	// cars a lap or more ahead stay hidden.
	        	if (cars[n + 1].progress / track.pathNodes.length <= lapPosition / track.pathNodes.length)
	        		cars[n + 1].render(g);
	        }
	        // Camera phase 8 is the view that toggleView switches to, and in it the player's car
	        // is not drawn.
	        if(camera.phase != 8) cars[0].render(g);
	        
	        if (ghostCar != null) {
	            ghostCar.render(g);
	        }
	        
	        // The countdown digits show while camera.timer is under 4000 and the race has run for
	        // under a second. cd = timer / 1000 picks one of four models, and the remainder frac
	        // drives the animation.
	        if(camera.timer < 4000 && raceTime < 1000)
	        {
	             int cd = camera.timer / 1000;
	             int frac = mod(camera.timer, 1000);
	             GameMIDlet.countdownModels[cd].placement.copyFrom(camera.matrix);
	             // frac runs 0..999 against lerp's 1024 scale, so each digit moves in depth from
	             // 3000 toward 0 without quite arriving. Example: timer 2500 gives model 2, frac
	             // 500 and depth 3000 - 1464 = 1536.
	             GameMIDlet.countdownModels[cd].placement.translate(0, 600, lerp(3000, 0, frac));
	             GameMIDlet.countdownModels[cd].placement.rotate(0, 4096, 0, lerp(2048, 0, frac));
	             GameMIDlet.countdownModels[cd].placement.rotate(4096, 0, 0, lerp(0, 2048, frac));
	             GameMIDlet.countdownModels[cd].render();
	        }
		} catch (Exception e) {
			// An exception in the 3D part is printed and the rest of that drawing is skipped, but
			// the frame is still presented and the HUD is still drawn.
			e.printStackTrace();
		}
    	
		Renderer.present(g);
        
        // The HUD is drawn only while state is not 2.
        if(state != 2)
        {
        	if(flashing)
        		drawTurnSign(g, flashType);
	        drawSpeedometer(g);
	        int hudX = GameScreen.screenWidth - RaceScene.hudRects[2][2];
	        
	        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
	        drawSprite(g, GameMIDlet.displayImage, RaceScene.hudRects[0], hudX, 1);
	        // Letter spacing is narrowed by 4 for the counter and restored right after, because
	        // the font object is shared.
	        GameMIDlet.mediumFont.spacing-=4;
	        // Shows the lap as currentLap() + 1 out of 3, placed at the right screen edge under
	        // the lap sprite.
	        GameMIDlet.mediumFont.drawString(g, "" + (currentLap() + 1) + "/" + 3, GameScreen.screenWidth, 1 + RaceScene.hudRects[0][3], 24);
	        GameMIDlet.mediumFont.spacing+=4;

            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            drawSprite(g, GameMIDlet.displayImage, RaceScene.hudRects[1], 2, 20);
            GameMIDlet.mediumFont.spacing-=4;
            GameMIDlet.mediumFont.drawString(g, "" + cars[0].place + "/" + (opponentCount + 1), 0, 30, 20);
            GameMIDlet.mediumFont.spacing+=4;
            
	        // The countdown clock appears only in menuChoice 0 while racing.
	        if(Settings.menuChoice == 0  && state == 1)
	        {
	            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
	            GameMIDlet.bigFont.drawString(g, "" + (remainingTime >> 10), GameScreen.screenWidth >> 1, 3, 17);
	        }
	        // The other modes show raceTime in a framed box as minutes, seconds and hundredths.
	        if(Settings.menuChoice != 0)
	        {
	            g.setColor(0xff2C6A0A);
	            g.fillRect(0, 3, 71, GameMIDlet.smallFont.lineHeight + 5);
	            g.setColor(0xff000000);
	            g.drawRect(0, 3, 71, GameMIDlet.smallFont.lineHeight + 5);
	            g.setColor(0xffffffff);
	            g.drawRect(1, 4, 69, GameMIDlet.smallFont.lineHeight + 3);
	            GameMIDlet.smallFont.alignMode = 2;
	            GameMIDlet.smallFont.drawString(g, formatTime(raceTime, 7), 7, 6, 20);
	            GameMIDlet.smallFont.alignMode = 0;
	        }
	        // Blinks on a 10-frame cycle, shown for 5 frames and hidden for 5, centred on the
	        // screen.
	        if(wrongWay && mod(frameCounter, 10) < 5)
	            drawSprite(g, GameMIDlet.displayImage, RaceScene.hudRects[2], (GameScreen.screenWidth >> 1) - (RaceScene.hudRects[2][2] >> 1), (GameScreen.screenHeight >> 1) - (RaceScene.hudRects[2][3] >> 1));

	        frameCounter++;
        }
        // Drawn in every state, after the HUD, 2 pixels in from the bottom-left corner.
        drawSprite(g, GameMIDlet.displayImage, RaceScene.hudRects[3], 2, GameScreen.screenHeight - 2 - RaceScene.hudRects[3][3]);
        menu.paint(g);
        
    }
    
    /**
     * Corrects race positions (place) only between the player and opponents in the same path
     * segment and on the same lap. Whoever is nearer the next segment must hold the lower place
     * number, and the pair's numbers are swapped if not. Cars in other segments keep their
     * numbers.
     */
    private final void updateRanking()
    {
        for(int n = 1; n < cars.length; n++)
        {
            // caux is reread for each opponent because an earlier swap may have changed
            // cars[0].place.
            int caux = cars[0].place;
            if(currentSegment == cars[n].progress % track.pathNodes.length)
            {
                int nextSegment = (currentSegment + 1) % track.pathNodes.length;
                int nextSegmentTurn = 0;
                // A turnInfo of 1 on the next segment makes measureSegment use mode 2, and
                // anything else uses 0. Both cars are measured the same way, so only their order
                // matters.
                switch(track.turnInfo[nextSegment])
                {
                case 1: 
                    nextSegmentTurn = 2;
                    break;

                default:
                    nextSegmentTurn = 0;
                    break;
                }
                long dist1 = track.measureSegment(cars[0].posX, cars[0].posY, nextSegment, nextSegmentTurn);
                long dist2 = track.measureSegment(cars[n].posX, cars[n].posY, nextSegment, nextSegmentTurn);
                if(lapPosition / track.pathNodes.length == cars[n].progress / track.pathNodes.length)
                {
                    // If the player is nearer, the pair swaps when the player holds the larger
                    // place number; otherwise it swaps when the opponent does. Example: player
                    // place 5, opponent place 4, player distance 100 against 300: 5 > 4, so the
                    // player becomes 4 and the opponent 5.
                    if( (dist1 < dist2) ? caux > cars[n].place : cars[n].place > caux)
                    {
                        int aux = caux;
                        caux = cars[n].place;
                        cars[n].place = aux;
                    }
                    // Written back inside the same-lap test, so the next opponent is compared with
                    // the updated place.
                    cars[0].place = caux;
                }
            }
        }

    }

    /**
     * Advances the race by deltaMillis: the race clock, every car and the ghost, the ranking, the
     * menu, view toggles and the camera. Then come the player's segment and lap tracking,
     * turn-sign detection and the state machine. Cars, menu and camera are updated inside one try,
     * so an exception there skips the rest of that block, while segment tracking and updateState
     * still run.
     */
    public final void update(long deltaMillis)
    {
    	if(state == 1)
    		raceTime+=deltaMillis;
    	if(flashing && raceTime - flashStartTime > 1000)
    	{
    		flashing = false;
    	}
        // The player's current segment placed on the current lap, in lapPosition units, and passed
        // to every car. Example: path length 20, lapPosition 45, segment 5 gives 45 / 20 * 20 + 5
        // = 45.
        int lookahead = currentSegment + (lapPosition / track.pathNodes.length * track.pathNodes.length);
        try
        {
            for(int n = 0; n < cars.length; n++)
            {
                cars[n].update(deltaMillis, lookahead);
                // An opponent that reaches the last path point of the third lap on path index 1 has
                // its race time stored in finishTimes at its car index minus one. finished stops
                // later frames from overwriting it.
                if(n != 0 && cars[n].progress == track.pathNodes.length * 3 - 1 && cars[n].pathIndex == 1
                   && !track.finished[n - 1])
                {
                    track.finishTimes[n - 1] = raceTime;
                    track.finished[n-1] = true;
                }
            }

            updateRanking();
            menu.update(deltaMillis);

            if (ghostCar != null) {
                ghostCar.update(deltaMillis, lapPosition);
            }

            // Each queued press of key 7 toggles the view once, so two presses in one frame return
            // to the first view.
            while(GameMIDlet.keyHeld[7] > 0) {
				GameMIDlet.keyHeld[7]--;
				toggleView();
			}
            camera.update(deltaMillis);
        }
        catch(Exception e) { }
        previousSegment = currentSegment;
        // Converts the player's position to a tile index and then to a path index.
        currentSegment = track.findPathIndex(track.toTileIndex(cars[0].posX, cars[0].posY));
        int prevLap = lapPosition;
        if(previousSegment != currentSegment)
        {
            // Steps larger than 4 are taken as crossing the start line. With 20 segments, going
            // from 0 to 19 counts as -1 and going from 19 to 0 as +1. Smaller jumps are added as
            // they are.
            int curr = currentSegment - previousSegment;
            if(curr > 4) curr = -1;
            if(curr < -4) curr = 1;
            lapPosition += curr;
            // Only a one-segment step backwards sets wrongWay, and paint blinks the hudRects[2]
            // sprite while it holds.
            wrongWay = curr == -1;
        }
        
        // Entering a new segment forwards checks the next two path steps for a right-angle turn,
        // to flash a sign.
        if(lapPosition > prevLap)
        {
            // placeAtTile leaves its result in the static Track.posX and Track.posY, so each pair
            // is copied before the next call overwrites it.
            short before = track.pathNodes[currentSegment % track.pathNodes.length];
            short pos = track.pathNodes[(currentSegment + 1) % track.pathNodes.length];
            short ahead = track.pathNodes[(currentSegment + 2) % track.pathNodes.length];

            // Calcula x,y de current segment
            track.placeAtTile(before);
            int env1_x = Track.posX;
            int env1_y = Track.posY;
            // Calcula x,y de next segment
            track.placeAtTile(pos);
            int env2_x = Track.posX;
            int env2_y = Track.posY;
            // Calcula x,y segmento siguiente al de next segment
            track.placeAtTile(ahead);
            int env3_x = Track.posX;
            int env3_y = Track.posY;
            
            int dist1_2x = env2_x - env1_x;
            int dist1_2y = env2_y - env1_y;
            int dist2_3x = env3_x - env2_x;
            int dist2_3y = env3_y - env2_y;
            int angulo1 = atan2Angle(dist1_2y, dist1_2x);
            int angulo2 = atan2Angle(dist2_3y, dist2_3x);
            // Only exact quarter turns match. atan2Angle returns -1608..4824, so the same quarter
            // turn can appear as 1608 or -4824, and likewise as 4824 or -1608. Example: a step
            // along +x gives 0 and a following step along +y gives 1608, a turn of 1608. A
            // straight or diagonal step clears the sign.
            int turn = angulo2 - angulo1;
            switch(turn)
            {
                case  1608:
                case -4824:
                	// Tile type 5 at the turn switches the sign from image 0 to image 2; tile type
                	// 6 in the other case does the same for images 1 and 3.
                	flashType = (byte) (Track.getTileType(track.tileData[pos])==5 ? 2:0);
                	flashing = true;
                	flashStartTime = raceTime;
                    break;
                case  4824:
                case -1608:
                	flashType = (byte) (Track.getTileType(track.tileData[pos])==6 ? 3:1);
                	flashing = true;
                	flashStartTime = raceTime;
                    break;
                
                default:
                    flashing = false;
                    break;
            }
        }
        elapsedTime -= deltaMillis;
        updateState(deltaMillis);
    }
    

    /**
     * Switches the camera between phases 0 and 8. Any other phase, such as the intro or replay
     * views, is left as it is.
     */
    public static void toggleView() {

			switch (RaceScene.camera.phase) {
			case 0:
				RaceScene.camera.phase = 8;
				break;
			case 8:
				RaceScene.camera.phase = 0;
				break;
			}
	}
    /**
     * Moves the race state. From 0, any newState starts every car (state 1) and is stored. From 1,
     * only newState 2 acts: it stops every car, marks the camera done and runs the ending for
     * Settings.menuChoice. From 2 nothing changes, so repeated calls after the end are ignored.
     */
    public final void setState(int newState)
    {
        switch (state)
        {
        case 0:
            for(int n = 0; n < cars.length; n++)
            	cars[n].state = 1;
            if (ghostCar != null) {
                ghostCar.state = 1;
            }
            state = newState;
            return;
        
        case 1:
            if(newState == 2)
            {
                state = 2;
                for(int n = 0; n < cars.length; n++)
                    cars[n].state = 2;
                camera.done = 1;
                switch (Settings.menuChoice)
                {
                    case 0: 
                    	// Finishing three laps pushes menu state 9. Otherwise the clock ran out,
                    	// so the player's car is reset, sound 7 plays, the camera goes to phase 2
                    	// and menu state 8 is pushed.
                    	if(currentLap() >= 3 && currentSegment == 1) {
                    		menu.pushState(9);
                    		return;
                    	}
                        cars[0].resetState();
                        cars[0].state = 2;
                        playEffect(GameMIDlet.sounds[7]);
                        camera.phase = 2;
                        menu.pushState(8);
                        return;
                        
                    case 1: 
                        startTransition(1, 0);
                        // With phaseTimer at 1500, drawTransition's progress stays negative until
                        // the timer drops under 500. For about 1000 ms the closing rectangle has a
                        // negative size and draws nothing, and the close then runs over the last
                        // 500 ms.
                        phaseTimer += 1000;
                        menu.pushState(6);
                        return;

                    case 2:
                        // finishTimes is set up here, before its entries are copied into
                        // Settings.slotValues below.
                        track.resetFinishTimes(raceTime, cars[0].place - 1);
                        // oldTable holds the seven record keys other than the player's, in their
                        // stored order. records keeps one key every two bytes, and k is where
                        // playerKey sits.
                        byte oldTable[] = new byte[7];
                        int k;
                        for(k = 0; k < 8; k++)
                            if(GameMIDlet.records[k * 2] == GameMIDlet.playerKey)
                            	break;
                        for(int n = 0; n < k; n++)
                        	oldTable[n] = GameMIDlet.records[n * 2];
                        for(int n = k; n < 7; n++)
                        	oldTable[n] = GameMIDlet.records[(n + 1) * 2];
                        // k becomes the player's zero-based finishing place. Places before k take
                        // the first keys of oldTable with their finishTimes times, place k gets the
                        // player and raceTime, and later places shift down by one.
                        k = cars[0].place - 1;
                        for(int n = 0; n < k; n++)
                        {
                        	Settings.slotOwners[n] = oldTable[n];
                        	Settings.slotValues[n] = track.finishTimes[n];
                        }
                        Settings.slotOwners[k] = GameMIDlet.playerKey;
                        Settings.slotValues[k] = raceTime;
                        for(int n = k + 1; n < 8; n++)
                        {
                        	Settings.slotOwners[n] = oldTable[n - 1];
                            Settings.slotValues[n] = track.finishTimes[n - 1];
                        }

                        // selectedSlot marks the player's row in the results table.
                        Settings.selectedSlot = (byte) k;

                        // Closes the screen with the same extra 1000 ms as menuChoice 1.
                        // updateState leaves the race once that close finishes.
                        startTransition(1, 0);
                        phaseTimer += 1000;
                        break;

                    default:
                        break;
                }
                return;
            }

        case 2:
        default:
        	return;
        }
    }


    /**
     * Runs once per update, after the tracking. It first ends the race once the player is in
     * segment 1 with three laps done, then acts on the state. It starts racing when the intro
     * camera's timer runs out, applies the mode's per-frame rules while racing, and handles menus,
     * replays and exits after the end.
     */
    private void updateState(long elapsed)
    {
    	if(currentLap() >= 3 && currentSegment == 1) {
    		setState(2);
    	}
        switch(state)
        {
        case 0: 
            // The camera goes to phase 0 as racing starts; toggleView swaps that view with 8.
            if(camera.timer <= 0)
            {
                setState(1);
                camera.phase = 0;
            }
            return;

        case 1: 
        	switch (Settings.menuChoice)
        	{
	            case 0: 
	                // Only the frame that enters a new segment can score a checkpoint, so staying
	                // on that segment adds the bonus once. checkpoints lists the checkpoint segments
	                // in order and wraps.
	                if(currentSegment != previousSegment && currentSegment == track.checkpoints[checkpointIndex])
	                {
	                    checkpointIndex = (checkpointIndex + 1) % track.checkpoints.length;
	                    remainingTime += lapBonus[Settings.selectedTrack];
	                    playEffect(GameMIDlet.sounds[5]);
	                }
	                // The clock drains by the real elapsed milliseconds, with a cast back to int
	                // because elapsed is a long.
	                remainingTime = (int) (remainingTime - elapsed);
	                if(remainingTime < 0)
	                    setState(2);
	                return;
	
	            case 1: 
	            		// Recording stops once the buffer is full, and the three-short steps meet
	            		// its end exactly at 1026.
	            		if(recordCount >= recordBuffer.length)
	                        break;
	                    recordCountdown--;
	                    if(recordCountdown <= 0)
	                    {
	                        recordCountdown = 20;
	                        recordBuffer[recordCount++] = (short)(cars[0].posX / 10);
	                        recordBuffer[recordCount++] = (short)(cars[0].posY / 10);
	                        // The angle is wrapped to 0..368639 first, so dividing by 100 fits a
	                        // short, at most 3686.
	                        recordBuffer[recordCount++] = (short)(mod(cars[0].targetAngle, 368640) / 100);
	                    }
	            	break;

	            default:
	            	break;
        	}
        	return;
	
        case 2: 
        	switch (Settings.menuChoice)
        	{
	            case 0: 
	            	// While the menu screen state is 7, savedSelection 0 restarts the race and 1
	            	// stops the race screen and calls resetToMenu.
	            	if(Settings.screenState == 7)
	                    switch(menu.savedSelection)
	                    {
	                    case 0: 
	                        startRace();
	                        return;

	                    case 1: 
	                        GameScreen.running = false;
	                        resetToMenu();
	                        break;
	                    }
	                break;

	            case 1: 
	            	// Once the closing transition ends, the screen starts opening and the player's
	            	// car is switched to replaying the samples just recorded. The copy trims the
	            	// buffer to recordCount, so the route holds only real samples.
	            	if (transitionFinished() && phase == 1)
	                {
	                    startTransition(0, 0);
	                    short ghostBuf[] = new short[recordCount];
	                    System.arraycopy(recordBuffer, 0, ghostBuf, 0, recordCount);
	                    // Only a live run (mode 0) is saved as the track's ghost. After this the
	                    // car is in mode 2, so later replays of the same run are not saved again.
	                    if (cars[0].mode == 0) 
	                    	GameMIDlet.saveGhost(Settings.selectedTrack, ghostBuf);
	                    cars[0].mode = 2;
	                    cars[0].routePoints = ghostBuf;
	                    cars[0].state = 1;
	                    cars[0].resetRoute();
	                    if (ghostCar != null) {
	                        ghostCar.resetRoute();
	                        ghostCar.state = 1;
	                    }
	                    camera.done = 0;
	                }
	                // Phase 0 is the replay running. updateReplayCamera moves the camera, and when the
	                // replayed car finishes (state 2) a new close starts, which leads back to the
	                // branch above.
	                if(phase == 0)
	                {
	                	updateReplayCamera(elapsed);
	                    if(cars[0].state == 2)
	                        startTransition(1, 0);
	                }
	                if(Settings.screenState == 7)
	                    switch(menu.savedSelection)
	                    {
	                    case 0: 
	                        startRace();
	                        break;

	                    case 1: 
	                        GameScreen.running = false;
	                        resetToMenu();
	                        break;
	                    }
	                break;
	
	            case 2: 
	            	if(transitionFinished())
	                {
	                    // After the results close finishes, the game state becomes 3, the menu
	                    // screen state 10, and the race screen stops.
	                    GameMIDlet.gameState = 3;
	                    Settings.screenState = 10;
	                    GameScreen.running = false;
	                }
	            	break;

	            default:
	            	break;
        	}
        	break;

        default:
        	break;
        }

    }
    
    /**
     * Example with a path length of 20: lapPosition 1..20 is lap 0, 21 is lap 1, and 61 is lap 3.
     * lapPosition 0 gives -1 / 20 = 0, because Java division truncates toward zero.
     */
    private int currentLap()
    {
    	return (lapPosition - 1) / track.getPathLength();
    }

    public static void resetToMenu() {
		GameScreen.running = false;
		Settings.screenState = 0;
		GameMIDlet.gameState = 3;
	}

    /**
     * Resets the race to its start for the current mode. It clears laps and timers, loads a ghost
     * in menuChoice 1, resets the player's car to last place, and places the opponents on a grid
     * ahead of it. It then restarts the intro camera in phase 5 with state 0.
     */
    private void startRace()
    {
        lapPosition = 0;
        currentSegment = 0;
        switch(Settings.menuChoice)
        {
        case 0: 
            checkpointIndex = 0;
            // The first lapBonus is granted here as part of the starting time, alongside
            // timeBonus.
            remainingTime = lapBonus[Settings.selectedTrack] + timeBonus[Settings.selectedTrack];
            break;

        case 1: 
            short savedRecording[];
            // A new ghost car is built from the saved recording each time the race starts. With
            // nothing saved, ghostCar keeps its previous value.
            if((savedRecording = GameMIDlet.loadGhost(Settings.selectedTrack)) != null)
            {
            	ghostCar = new Car(GameMIDlet.playerBike, 2, savedRecording, null);
                ghostCar.state = 1;
            }
            break;

        case 2: 
            pitIndex = 0;
            lapPosition = 0;
            currentSegment = 0;
            break;
        }

        cars[0].resetState();
        cars[0].mass = 50;
        cars[0].mode = 0;
        cars[0].state = 0;
        cars[0].place = opponentCount + 1;
        // The grid spreads over a share of the whole three-lap path. Example: 20 segments give
        // nPoint 60, and initialSpeed 50 gives distance 29 and grid 4. The seven opponents then
        // start at progress 29, 25, 21, 17, 13, 9 and 5, and the first takes place 1.
        int nPoint = track.pathNodes.length * 3;
        int distance = interpolate(0, nPoint - 1, track.initialSpeed, 100L);
        int grid = distance / 7;
        // Every opponent gets the same tickCount: 200 plus a term from track.initialDelay.
        // Example: initialDelay 30 with nPoint 60 gives 30000 / 60 / 50 = 10, so 210.
        int gridDelay = 200 + track.initialDelay * 1000 / nPoint / 50;
        int offset = distance;
        int rank = 1;
        for(int n = 0; n < opponentCount; n++)
        {
        	cars[n + 1].mass = 3;
        	cars[n + 1].progress = offset;
            short segment = track.pathNodes[offset % track.pathNodes.length];
            byte terrain = track.turnInfo[offset % track.pathNodes.length];
            // On a segment whose turnInfo is 1 the car takes slot 0; otherwise it takes slot
            // (steps - 1) * 2 from getRouteSteps. setWalkerSegment then leaves the start point in
            // Track.posX and Track.posY, which the route array copies at once.
            int slot = terrain == 1 ? 0 : (track.getRouteSteps(segment, 0) - 1) * 2;
            track.setWalkerSegment(segment, 0, slot);
            cars[n + 1].route = new int[]{
                segment, terrain, 1, slot, Track.posX, Track.posY
            };
            // route[4] and route[5] hold that start point.
            cars[n + 1].setPosition(cars[n + 1].route[4], cars[n + 1].route[5]);
            cars[n + 1].tickCount = gridDelay;
            cars[n + 1].initProgressLimit();
            // The first opponent, furthest along, takes place 1, and the player starts last at
            // opponentCount + 1.
            cars[n + 1].place = rank;
            rank++;
            offset -= grid;
        }

        if (ghostCar != null) {
            ghostCar.state = 0;
        }
        camera.done = 0;
        camera.car = cars[0];
        // The intro phase 5 starts from the anchor captured here, and state 0 then waits for
        // camera.timer to run out.
        camera.captureAnchor();
        camera.phase = 5;
        
        state = 0;
        currentSegment = 0;
        lapPosition = 0;
        recordCountdown = 0;
        recordCount = 0;
        raceTime = 0;
        elapsedTime = 0;
        wrongWay = false;
    }
    
    /**
     * Only mode 0 changes the lighting. Other values just store colorMode, which also stops paint
     * from setting its background colour.
     */
    public static void setDisplayMode(int n)
    {
        colorMode = n;
        switch(n)
        {
        case 0: 
            Renderer.setAmbient(2030);
            Renderer.setParallel(5300);
            break;

        default:
        	break;
        }
    }
    
    /**
     * Centred horizontally: subtraction binds tighter than >>, so x is (screenWidth - image width)
     * / 2.
     */
    private static void drawTurnSign(Graphics g, byte index) {
    	g.drawImage(GameMIDlet.turnSignImages[index],
    			GameScreen.screenWidth - GameMIDlet.turnSignImages[index].getWidth() >> 1, 20,
    			20);
    }
    
    /**
     * Plays sound n only when sound is switched on.
     */
    public static void playEffect(int n) {
		if (GameMIDlet.soundOn)
			SoundPlayer.getInstance().play(n);
	}
    
    /**
     * Draws the digital speed box left of the dial, the selected bike's dial face with the gear
     * label, and a red needle pivoting near the bottom-right corner.
     */
    private void drawSpeedometer(Graphics g) {
        // Momento de la velocidad
		g.setColor(0xFF000000);
        // The 50 by 16 box sits left of the dial and overlaps it by 10 pixels. The next two calls
        // draw a green inset and a white frame inside it.
        g.fillRect(GameScreen.screenWidth - RaceScene.dialRects[Settings.selectedBike][2] - 50 + 10, GameScreen.screenHeight - 16, 50, 16);
        g.setColor(0xff2C6A0A);
        g.fillRect(GameScreen.screenWidth - RaceScene.dialRects[Settings.selectedBike][2] - 50 + 1 + 10, GameScreen.screenHeight - 16 + 1, 48, 14);
        g.setColor(0xffffffff);
        g.drawRect(GameScreen.screenWidth - RaceScene.dialRects[Settings.selectedBike][2] - 50 + 10 + 1, GameScreen.screenHeight - 16 + 1, 47, 13);
        // The shown speed is speed * 200 / 10000, that is speed / 50, so a speed of 5000 shows
        // 100.
        GameMIDlet.smallFont.drawText(g, "" + ((camera.car.speed * 200) / 10000),
				 GameScreen.screenWidth - RaceScene.dialRects[Settings.selectedBike][2] - 50 + 10, GameScreen.screenHeight - 16, 50, 16, 3);

        // Velocidad
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        drawSprite(g, GameMIDlet.dialsImage, RaceScene.dialRects[Settings.selectedBike], GameScreen.screenWidth - 38, GameScreen.screenHeight - 34);
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		GameMIDlet.smallFont.drawText(g, "" + cars[0].getGearLabel(), GameScreen.screenWidth - 38 + 26, GameScreen.screenHeight - 34 + 23, 12, 11,3);
		int arcX = GameScreen.screenWidth - 14;
		int arcY = GameScreen.screenHeight - 10;
		g.setColor(0xFFFF0000);
		int rodAngle = 0;
		int rotation;
		// rotation is in 368640-per-turn units, measured from straight up. Speed bar 0 parks the
		// needle at -110000, and any speed past the last breakpoint pins it at 43600.
		if (camera.car.getSpeedBar() == 0) {
			rotation = -110000;
		} else if (camera.car.speed > Car.speedBreakpoints[Car.speedBreakpoints.length - 1]) {
			rotation = 43600;
		} else
			try {
				int segmentIndex = camera.car.getSpeedBar();
				int angleRange = 8000;
				int dy = (angleRange - speedSteps[segmentIndex - 1])
						* (camera.car.speed - Car.speedBreakpoints[segmentIndex - 1]);
				int dx = Car.speedBreakpoints[segmentIndex]
						- Car.speedBreakpoints[segmentIndex - 1];
				// Within bar i, the needle runs from speedSteps[i - 1] toward 8000 as speed goes
				// from breakpoint i - 1 to breakpoint i. Then 0..8000 maps onto -110000..43600.
				// Example: rodAngle 4000 gives 4000 * 153600 / 8000 - 110000 = -33200.
				rodAngle = dy / dx + speedSteps[segmentIndex - 1];
				rotation = rodAngle * 153600 / 8000 - 110000;
			} catch (ArrayIndexOutOfBoundsException e) {
				System.out.println("El cuentarevoluciones no va bien");
				rotation = 0;
			}
		int rodLength = 20;
		// sin and cos are 1024-scaled, so the tip lies 20 pixels from the pivot. Rotation 0 puts
		// it straight above, with tipY = arcY - 20.
		int tipX = arcX + ((int) sin(rotation) * rodLength >> 10);
		int tipY = arcY + (-(int) cos(rotation) * rodLength >> 10);
		g.drawLine(tipX, tipY, arcX, arcY);
		// A second line one pixel down and right thickens the needle, and the black disc then
		// covers the pivot.
		g.drawLine(tipX + 1, tipY + 1, arcX + 1, arcY + 1);
		g.setColor(0xff000000);
        g.fillArc(arcX - 5, arcY - 5, 10, 10, 0, 360);
     }


    /**
     * Starts a 500 ms transition, where n 1 closes to black and 0 opens, as drawTransition draws
     * it.
     */
    public static void startTransition(int n, int style)
    {
        phase = n;
        transitionStyle = style;
        phaseTimer = 500;
    }

    /**
     * Counts the transition down by dt milliseconds. It is not clamped, so it keeps going
     * negative.
     */
    public static void tickTransition(long dt)
    {
    	RaceScene.phaseTimer -= dt;
    }

    /**
     * True once phaseTimer has gone below 0, which is more than 500 ms after startTransition
     * unless extra time was added.
     */
    public static boolean transitionFinished()
    {
        return RaceScene.phaseTimer < 0;
    }

    /**
     * Draws the current transition frame over the screen. A finished opening draws nothing, while
     * a finished closing keeps drawing full black.
     */
    public static void drawTransition(Graphics g)
    {
        if(RaceScene.phase == 0 && RaceScene.phaseTimer <= 0) {
        	return;
        }
        // progress goes from 0 to 1024 as phaseTimer drops from 500 to 0, so timer 250 gives 512.
        // Below 0 it is clamped to 1024; above 500 it is negative and not clamped.
        int progress = 1024 - (((RaceScene.phaseTimer)<<10)/(500));
        if(progress > 1024) progress=1024;
        int startx;
        int starty;
        int endx;
        int endy;

        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        switch(RaceScene.transitionStyle)
        {
        case 0: 
            switch (RaceScene.phase)
            {
            // Opening: four black bars start out each covering half the screen and shrink toward
            // the top, bottom, left and right edges.
            case 0:
            	g.setColor(0xff000000);

                startx = 0; 
                starty = 0; 
                endx = GameScreen.screenWidth; 
                endy = lerp(GameScreen.screenHeight >> 1, 0, progress);
                g.fillRect(startx, starty, endx, endy);
                startx = 0; 
                endx = GameScreen.screenWidth; 
                starty = lerp(GameScreen.screenHeight >> 1, GameScreen.screenHeight, progress);
                endy = lerp(GameScreen.screenHeight >> 1, 0, progress);
                g.fillRect(startx, starty, endx, endy);
                startx = 0; 
                starty = 0; 
                endx = lerp(GameScreen.screenWidth >> 1, 0, progress);
                endy = GameScreen.screenHeight;
                g.fillRect(startx, starty, endx, endy);
                startx = lerp(GameScreen.screenWidth >> 1, GameScreen.screenWidth, progress);
                starty = 0; 
                endx = lerp(GameScreen.screenWidth >> 1, 0, progress);
                endy = GameScreen.screenHeight;
                g.fillRect(startx, starty, endx, endy);
                return;

            // Closing: a black rectangle grows from the screen centre. Example: width 176 at
            // progress 512 gives x = 44 and width 88.
            case 1: 
            	g.setColor(0xff000000);

                startx = lerp(GameScreen.screenWidth >> 1, 0, progress);
                starty = lerp(GameScreen.screenHeight >> 1, 0, progress);
                endx = lerp(0, GameScreen.screenWidth, progress);
                endy = lerp(0, GameScreen.screenHeight, progress);
                g.fillRect(startx, starty, endx, endy);
                return;
            }
            break;

        case 1: 
            switch (RaceScene.phase)
            {
            // transitionStyle 1 slides a full-screen black rectangle sideways, off to the right
            // when opening and in from the left when closing.
            case 0: 
            	g.setColor(0xff000000);
                startx = 0;
                endx = GameScreen.screenWidth;
                starty = 0;
                endy = GameScreen.screenHeight;
                break;
            case 1: 
            	g.setColor(0xff000000);
                startx = -GameScreen.screenWidth;
                endx = 0;
                starty = 0;
                endy = GameScreen.screenHeight;
                break;
                default: 
                    return;
                }
                // The rectangle is always a full screen wide, and only its x moves: from 0 to
                // screenWidth when opening, from -screenWidth to 0 when closing.
                g.fillRect(lerp(startx, endx, progress), starty, GameScreen.screenWidth, endy);
            break;
        }
    }

    
    /**
     * Drives the replay camera. Phases 0, 2, 3, 4, 8 and 9 switch once the 3000 ms hold runs out,
     * and phase 1 switches only when camera.carPassedCamera() is true.
     */
    private void updateReplayCamera(long dt)
    {
        // viewTimer drains on every call, but only the timed phases read it.
        viewTimer -= dt;
        boolean next = false;
        switch(camera.phase)
        {
        case 0: 
        case 2: 
        case 3: 
        case 4: 
        case 8: 
        case 9:
            next = viewTimer <= 0;
            break;
        case 1: 
            next = camera.carPassedCamera();
            break;
        }
        if(next)
        {
            // This local shadows the static transition phase, so only camera.phase changes here.
            // With max 3, randomUpTo allows 0..3, giving phases 1 to 4.
            int phase = 1 + randomUpTo(3);
            camera.phase = phase;
            // A new view holds for 3000 ms. Phase 1 is first placed on the next tile and then
            // waits for the car to pass instead.
            viewTimer = 3000;
            if(phase == 1)
                camera.placeOnNextTile();
        }
    }

    // Zero-pads the data to whole 8-byte blocks and encrypts each block
    private static byte[] padToBlocks(byte data[])
        {
            // Example: 10 bytes make 2 blocks, a 16-byte buffer whose last 6 bytes stay 0.
            // xteaBlock is always called here in the encrypt direction.
            int blocks = data.length / 8;
            if(data.length % 8 > 0)
                blocks++;
            byte buf[] = new byte[blocks * 8];
            byte out[] = new byte[buf.length];
            System.arraycopy(data, 0, buf, 0, data.length);
            for(int n = 0; n < blocks; n++)
            {
                byte block[] = xteaBlock(buf, n * 8, false);
                System.arraycopy(block, 0, out, n * 8, 8);
            }

            return out;
        }

        // XTEA over one little-endian 8-byte block, 32 rounds
        private static byte[] xteaBlock(byte data[], int offset, boolean decrypt)
        {
            // Each half is read little-endian. The top byte needs no mask, because shifting left
            // by 24 drops the sign-extended bits.
            int v0 = data[offset++] & 0xff | (data[offset++] & 0xff) << 8 | (data[offset++] & 0xff) << 16 | data[offset++] << 24;
            int v1 = data[offset++] & 0xff | (data[offset++] & 0xff) << 8 | (data[offset++] & 0xff) << 16 | data[offset] << 24;
            int n = 32;
            if(!decrypt)
            {
                for(int sum = 0; n-- > 0;)
                {
                    // Standard XTEA round pair: subtracting 0x61c88647 is the same as adding the
                    // usual delta 0x9E3779B9 modulo 2^32.
                    v0 += (v1 << 4 ^ v1 >> 5) + v1 ^ sum + xteaKey[sum & 3];
                    sum -= 0x61c88647;
                    v1 += (v0 << 4 ^ v0 >> 5) + v0 ^ sum + xteaKey[sum >> 11 & 3];
                }

            } else
            {
                // Decryption starts from the sum that 32 encrypt rounds leave, 32 times the delta
                // modulo 2^32, and undoes the half-rounds in reverse order.
                for(int sum = -957401312; n-- > 0;)
                {
                    v1 -= (v0 << 4 ^ v0 >> 5) + v0 ^ sum + xteaKey[sum >> 11 & 3];
                    sum += 0x61c88647;
                    v0 -= (v1 << 4 ^ v1 >> 5) + v1 ^ sum + xteaKey[sum & 3];
                }

            }
            // The output is written little-endian, v0 then v1. The unsigned shifts carry no sign
            // bits into the byte values.
            byte out[] = new byte[8];
            out[0] = (byte)v0;
            out[1] = (byte)(v0 >>> 8);
            out[2] = (byte)(v0 >>> 16);
            out[3] = (byte)(v0 >>> 24);
            out[4] = (byte)v1;
            out[5] = (byte)(v1 >>> 8);
            out[6] = (byte)(v1 >>> 16);
            out[7] = (byte)(v1 >>> 24);
            return out;
        }

        /**
         * Two uppercase hex digits per byte, with a space after each when spaces is true. Example:
         * byte 0x0A gives 0A.
         */
        private static String toHex(byte data[], boolean spaces)
        {
            StringBuffer sb = new StringBuffer(data.length * 2);
            for(int n = 0; n < data.length; n++)
            {
                int b;
                if((b = data[n] & 0xff) < 16)
                    sb.append('0');
                sb.append(Integer.toHexString(b));
                if(spaces)
                    sb.append(' ');
            }

            return sb.toString().toUpperCase();
        }

    /**
     * Builds a binary payload, encrypts it with padToBlocks, hex-encodes it and asks the platform
     * to open PageFetcher.orderUrl with it as the dat parameter. It then stops the game screen
     * with game state 0. An IOException while building the payload is ignored, and a
     * ConnectionNotFoundException from platformRequest passes to the caller.
     */
    public static void sendOrder() throws ConnectionNotFoundException
    {
        try
        {
            // The first three characters of zedId are read as a decimal number and written as a
            // 2-byte value, and the rest is read as hex bytes.
            int carrier = Integer.parseInt(PageFetcher.zedId.substring(0, 3));
            byte id[] = fromHex(PageFetcher.zedId.substring(3));
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bo);
            out.writeShort(carrier);
            out.write(id);
            // After the id come three fixed fields: the bytes 62 and 1 and the int 1001, written
            // big-endian by DataOutputStream. Example with a 4-byte id: 2 + 4 + 1 + 1 + 4 = 12
            // bytes, padded to 16.
            out.write(62);
            out.write(1);
            out.writeInt(1001);
            String hex = toHex(padToBlocks(bo.toByteArray()), false);
            String uri = PageFetcher.orderUrl +  "?dat=" + hex;
            GameMIDlet.midlet.platformRequest(uri);
            GameMIDlet.gameState = 0;
            GameScreen.running = false;
        }
        catch(IOException e) { }
    }

    /**
     * Parses pairs of hex digits. An odd final character is ignored because the length is halved
     * with truncation. Example: FF becomes 255, stored as byte -1, and a non-hex pair throws
     * NumberFormatException.
     */
    private static byte[] fromHex(String s)
    {
        byte out[] = new byte[s.length() / 2];
        for(int n = 0; n < out.length; n++)
        {
            int i = n * 2;
            out[n] = (byte)Integer.parseInt(s.substring(i, i + 2), 16);
        }

        return out;
    }

	/**
	 * Exchanges two entries in place; equal indexes leave the buffer unchanged.
	 */
	public static void swap(byte[] buffer, int index1, int index2) {
		byte temp = buffer[index1];
		buffer[index1] = buffer[index2];
		buffer[index2] = temp;
	}

	/**
	 * Sizes everything to the canvas, on the first call only: the screen size, scale factors
	 * against a 176 by 220 base, the Renderer buffers and the Settings list columns.
	 */
	public static void initScreen(Canvas canvas) {
		// Cuando la pantalla está lista ajusta las proporciones por defecto
		// según esas
		if (screenSized == false) {
			GameScreen.screenWidth = canvas.getWidth();
			GameScreen.screenHeight = canvas.getHeight();
			// The scales are fixed point with SCALE_BITS fraction bits, so a 176-pixel-wide screen
			// gives exactly 1 << SCALE_BITS.
			GameScreen.widthScale = (GameScreen.screenWidth << GameScreen.SCALE_BITS) / 176;
			GameScreen.heightScale = (GameScreen.screenHeight << GameScreen.SCALE_BITS) / 220;
			Renderer.init(GameScreen.screenWidth, GameScreen.screenHeight);
			
			// The columns scale with width from a 176-pixel layout. Example width 240: icon offset
			// 34, valueX 34 + 40 = 74, labelX 74 + 68 = 142, listWidth 184.
			Settings.slotIconOffset = (25 * GameScreen.screenWidth) / 176;
			Settings.valueX = Settings.slotIconOffset + (30 * GameScreen.screenWidth)
					/ 176;
			Settings.labelX = Settings.valueX + (50 * GameScreen.screenWidth) / 176;
			Settings.listWidth = Settings.labelX + 42;
			screenSized = true;
		}
	}

	/**
	 * Replaces every non-overlapping occurrence of target, scanning left to right and never
	 * re-scanning inserted text. Example: replace(a-b-c, -, +) gives a+b+c.
	 */
	public static String replace(String source, String target, String replacement) {
		if (source.length() == 0) {
			return source;
		}
		int targetLen = target.length();
		// An empty target returns at once, since indexOf would find it at 0 on every pass.
		if (targetLen == 0) {
			return source;
		}
		int idx = -1;
		StringBuffer buffer = new StringBuffer();
		// Each pass appends the text before the match and then the replacement, and keeps only
		// what follows the match.
		while ((idx = source.indexOf(target)) != -1) {

			if (idx != 0)
				buffer.append(source.substring(0, idx) + replacement);
			else
				buffer.append(replacement);
			source = source.substring(idx + targetLen);
		}
		buffer.append(source);
		return buffer.toString();
	}

	/**
	 * Appends the .mbac extension; bmpFileName does the same with .bmp.
	 */
	public static String mbacFileName(String name) {
		return name + ".mbac";
	}

	public static String bmpFileName(String name) {
		return name + ".bmp";
	}

}
