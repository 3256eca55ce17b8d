/*
 * Builds random display names by pairing one noun with one adjective drawn from fixed word lists.
 * Nouns and adjectives are split by grammatical gender, and one extra adjective list fits either
 * gender. getRandomName first picks a noun list and an adjective list that agree, then draws one
 * word from each. The lists are read-only and the object keeps no other state, so calls are
 * independent and need no set-up order.
 */
package com.drasalin.castrapp.commons.utils

import java.util.Random

object NameUtil {
    /**
     * Masculine nouns, paired only with adjMasc or adjInv so the adjective agrees with the noun.
     * Some entries contain a space, so a generated name can have more than two words.
     */
    val nounsMasc = arrayOf(
        "mamimfère", "âne", "bison", "blaireau", "boeuf", "bouquetin", "buffle", "castor", "cerf",
        "veau", "baleineau", "faon", "chacal", "chameau", "chat", "chaton", "cabri", "cheval", "etalon",
        "chevreau", "biquet", "chimpanzé", "cochon", "cochonnet", "daim", "dauphin", "diablotin",
        "dogue", "dromadaire", "éléphant", "furet", "glouton", "gorille", "guépard", "girafon", "gnou",
        "hérisson", "hippopotame", "jaguar", "pachyderme", "kangourou", "lama", "lamantin", "lémur",
        "lapin", "léopard", "lévrier", "lièvre", "lion", "lionceau", "loup", "louveteau", "lynx",
        "ouistiti", "ours", "ourson", "mouton", "phacochère", "marcassin", "phoque", "poney", "rat",
        "raton", "renard", "renardeau", "rhinocéros", "sanglier", "singe", "tigre", "tigron", "taureau",
        "vison", "zèbre", "zébreau", "oiseau", "aigle", "aiglon", "autruchon", "albatros", "canard",
        "caneton", "colibri", "coq", "corbeau", "coucou", "cygne", "dindon", "épervier", "étourneau",
        "faisan", "faucon", "goéland", "héron", "hibou", "manchot", "merle", "moineau", "paon",
        "perroquet", "pic vert", "pigeon", "pingouin", "pinson", "poussin", "poulet", "poussinet",
        "rossignol", "vautour", "bombyx", "bourdon", "criquet", "grillon", "hanneton", "ver", "asticot",
        "moucheron", "papillon", "escargot", "pétoncle", "poisson", "brochet", "colin", "congre",
        "gardon", "hareng", "maquereau", "merlu", "saumon", "turbot", "reptile", "crocodile", "alligator",
        "caïman", "lézard", "serpent", "hippocampe", "dodo", "bouc", "dragon", "basilic", "narval", "espadon"
    ).asList()

    /**
     * Feminine nouns, paired only with adjFem or adjInv. Each entry is drawn with chance 1/size,
     * so a word listed twice comes up twice as often as the others.
     */
    val nounsFem = arrayOf(
        "antilope", "baleine", "belette", "biche", "chamelle", "chatte", "chèvre", "chienne", "chauve-souris",
        "jument", "chèvre", "biquette", "chimpanzée", "cochonne", "girafe", "hase", "hyène", "lionne",
        "louve", "panthère", "loutre", "marmotte", "otarie", "ourse", "oursonne", "rate", "renarde",
        "laie", "guenon", "souris", "taupe", "vache", "vachette", "alouette", "autruche", "bécasse",
        "bécassine", "buse", "caille", "chouette", "cigogne", "colombe", "corneille", "dinde",
        "fauvette", "grive", "grue", "hirondelle", "hulotte", "oie", "palombe", "paonne", "perdrix",
        "perruche", "pie", "pigeonne", "pintade", "poule", "poulette", "tourterelle", "abeille",
        "chenille", "cigale", "fourmi", "guêpe", "mouche", "chrysalide", "puce", "sauterelle",
        "termite", "crevette", "écrevisse", "huître", "moule", "palourde", "sangsue", "anguille",
        "carpe", "morue", "sardine", "truite", "couleuvre", "tortue", "vipère", "grenouille",
        "salamandre", "triton", "chimère"
    ).asList()

    /**
     * Adjectives with the same form for both genders. Categories 1 and 3 of getRandomName pair
     * them with either noun list. Entries such as "en colère" contain a space.
     */
    val adjInv = arrayOf(
        "adorable", "dynamique", "hirsute", "magnifique", "maigre", "bordélique", "mince", "famélique",
        "propre", "sale", "sauvage", "sombre", "snob", "splendide", "svelte", "terne", "timide",
        "vivace", "avare", "brave", "calme", "débile", "désagréable", "égoïste", "fourbe", "hypocrite",
        "intrépide", "lâche", "loufoque", "placide", "sage", "serviable", "sincère", "solitaire",
        "vorace", "calme", "coupable", "en colère", "extatique", "fidèle", "fourbe", "horrible",
        "hystérique", "malade", "mature", "pacifique", "perplexe", "tranquille", "triste", "extatique",
        "circulaire", "géométrique", "large", "simple", "considérable", "énorme", "gigantesque",
        "immense", "minuscule", "antique", "jeune", "moderne", "rapide", "séculaire", "d'aujourd'hui",
        "dense", "mélancolique", "qui chuchotte", "agréable", "aigre", "déléctable", "fade",
        "insipide", "souple", "tendre", "solaire", "amnésique", "rose", "marron", "orange",
        "turquoise", "magenta"
    ).asList()

    /**
     * Masculine adjective forms, chosen only together with nounsMasc in category 0.
     */
    val adjMasc = arrayOf(
        "accueillant", "attrayant", "confiant", "costaud", "crasseux", "desillusionné", "droit",
        "élégant", "énervé", "gai", "gentil", "habillé", "bien habillé", "mal habillé", "hideux",
        "inquiet", "très inquiet", "peu inquiet", "maladroit", "merveilleux", "nerveux", "offensé",
        "parfait", "ravissant", "réfléchi", "séduisant", "souriant", "tendu", "trompeur", "vif",
        "agressif", "ambitieux", "amusé", "brillant", "chaleureux", "combatif", "coopératif",
        "dangereux", "déterminé", "diligent", "dominant", "doué", "entraînant", "farfelu", "fatigant",
        "franc", "généreux", "harmonieux", "hésitant", "impartial", "informé", "bien informé", "mal informé",
        "instinctif", "jaloux", "mauvais", "mystérieux", "plaisant", "ponctuel", "posé", "protecteur",
        "regardant", "scélérat", "spirituel", "talentueux", "truculent", "vilain", "amoureux", "anxieux",
        "bourru", "choqué", "coquin", "débordé", "dégoûté", "déprimé", "dérangé", "effrayé", "ennuyé",
        "ennuyeux", "envieux", "épuisé", "exaspéré", "fâché", "fatigué", "frustré", "gêné", "gentil",
        "heureux", "honteux", "indisposé", "jovial", "las", "malicieux", "méchant", "peiné", "perturbé",
        "prétentieux", "prudent", "rieur", "soucieux", "souffrant", "soupçonneux", "troublé", "décomposé",
        "déformé", "primitif", "tordu", "fin", "imposant", "monumental", "ancien", "lent", "précipité",
        "prompt", "bienfaisant", "chargé", "compact", "généreux", "léger", "lourd", "rempli", "volumineux",
        "aigu", "assourdissant", "beuglant", "bruyant", "doux", "grinçant", "perçant", "pointu", "silencieux",
        "sourd", "strident", "aigri", "paumé", "fauché", "amer", "délicieux", "épicé", "glacé", "goûteux",
        "juteux", "salé", "succulent", "sucré", "collant", "éparpillé", "glissant", "inégal", "moelleux",
        "mou", "mouillé", "piquant", "pointu", "sableux", "sec", "tranchant", "argenté", "azuré", "blanc",
        "bleu", "blond", "brun", "noir", "pourpré", "roux", "vert", "violet"
    ).asList()

    /**
     * Feminine adjective forms, chosen only together with nounsFem in category 2.
     */
    val adjFem = arrayOf(
        "accueillante", "confiante", "costaude", "crasseuse", "droite", "élégante", "énervée",
        "gaie", "gentille", "habillée", "bien habillée", "mal habillée", "hideuse", "inquiète",
        "très inquiète", "peu inquiète", "maladroite", "merveilleuse", "nerveuse", "offensée",
        "parfaite", "ravissante", "réfléchie", "souriante", "tendue", "trompeuse", "vive", "agressive",
        "ambitieuse", "amusée", "brillante", "chaleureuse", "combative", "coopérative", "cruelle",
        "dangereuse", "déterminée", "diligente", "dominante", "douée", "entraînante", "farfelue",
        "fatigante", "franche", "généreuse", "harmonieuse", "hésitante", "informée", "bien informée",
        "mal informée", "instinctive", "jalouse", "mauvaise", "mystérieuse", "plaisante", "ponctuelle",
        "posée", "protectrice", "regardante", "scélérate", "spirituelle", "talentueuse", "truculente",
        "vilaine", "amoureuse", "anxieuse", "bourrue", "choquée", "coquine", "débordée", "dégoûtée",
        "déprimée", "dérangée", "effrayée", "ennuyée", "ennuyeuse", "envieuse", "épuisée", "exaspérée",
        "fâchée", "fatiguée", "frustrée", "gênée", "heureuse", "honteuse", "indisposée", "joviale",
        "lasse", "malicieuse", "méchante", "peinée", "perturbée", "prétentieuse", "prudente", "rieuse",
        "soucieuse", "souffrante", "soupçonneuse", "troublée", "décomposée", "déformée", "primitive",
        "tordue", "fine", "imposante", "monumentale", "ancienne", "lente", "précipitée", "prompte",
        "bienfaisante", "chargée", "compacte", "généreuse", "légere", "lourde", "remplie", "volumineuse",
        "aiguë", "assourdissante", "beuglante", "bruyante", "douce", "grinçante", "perçante", "pointue",
        "silencieuse", "sourde", "stridente", "fraîche", "aigrie", "paumée", "fauchée", "amère",
        "délicieuse", "épicée", "glacée", "goûteuse", "juteuse", "salée", "succulente", "sucrée",
        "argentée", "azurée", "blanche", "bleue", "blonde", "brune", "noire", "pourprée", "rousse",
        "verte", "violette"
    ).asList()

    /**
     * Returns a capitalized "noun adjective" string, with the adjective after the noun. All four
     * lists must be non-empty, because nextInt throws on a bound of zero.
     */
    fun getRandomName(): String{
        // A new generator is made on each call, so no generator state is shared between calls.
        val rand = Random()
        // Values 0 to 3 are equally likely, so masculine and feminine nouns each come up half the
        // time whatever the list lengths. A feminine noun therefore has chance 1/2 even though
        // nounsFem is shorter than nounsMasc.
        val randomCategory = rand.nextInt(4)
        // Declared without a value. Every branch of the when below assigns both variables, so they
        // are set before the lookups read them.
        lateinit var nouns: List<String>
        lateinit var adj: List<String>
        // Each branch fixes one noun list and one adjective list of matching gender. Within a
        // category, adjectives are drawn uniformly from that single list.
        when(randomCategory){
            0 ->{
                nouns = nounsMasc;
                adj = adjMasc;
            }
            1 ->{
                nouns = nounsMasc;
                adj = adjInv;
            }
            2 ->{
                nouns = nounsFem;
                adj = adjFem;
            }
            else ->{
                // Reached only for 3, the one value of nextInt(4) not matched above: a feminine
                // noun with a gender-neutral adjective.
                nouns = nounsFem;
                adj = adjInv;
            }
        }

        // nextInt(size) yields 0 to size - 1, so the index is always in range. With 80 entries,
        // for example, each entry has chance 1/80 within its category.
        val randomNoun = nouns[rand.nextInt(nouns.size)]
        val randomAdj = adj[rand.nextInt(adj.size)]

        // capitalize upper-cases only the first character, so "âne timide" becomes "Âne timide"
        // and the adjective stays in lower case.
        return (randomNoun + " " + randomAdj).capitalize()
    }
}
