/*
 * Holds Base64-alphabet text constants in public static String fields, so other SDK classes can
 * build their graphics without resource files.
 */
package com.altatro.paycontrol.sdk;

/**
 * Holds only static fields, so it is used through the class name and never instantiated. The
 * fields are not final, so an assignment anywhere in the process changes the value for every later
 * reader.
 */
class ImagesConstant {
    /**
     * A single literal with "\n" escapes inside it, so the value itself contains line feeds at
     * fixed intervals. Any decoder applied to it must skip line feeds; otherwise they become part
     * of the data.
     */
    public static String IMAGE_ERROR = "iVBORw0KGgoAAAANSUhEUgAAASIAAAEgCAYAAAAQdn69AAALKUlEQVR4AezaMTYkUBCG0beAmQFi\na5IAANp2wK4AbTeApxIw4FUDuPecP63wi6oAvLdaynhsvQB8YoTOYjW2VYAPJkITsfNYvbPNAnwQ\nEZp8JELX2yjAOxOhqWcidL31lkMjBcgToelHIpSPUS1lLnYSmywA7RFajl3EauOOYn+fitD1oXMx\nAhojNNNDhIZfilAVI6AxQrPJCHVjQ00REiOgIUKdZIQOmyMkRkBDhOZ7iNDgY4dGE4fE6BqI0EIy\nQgexwaeODcW6sSpG7wREaD82UB4lRnkgQotvFyExygMRWopdJjqx1xAhMUoBz4rZCPWXFmIENHRh\nJRmh3USExOgjgQiJUR6IUCcZoZ1YX3kjYgQitJqM0PYVe/fA63t2xXF4XauY8q015bVt27Zt22Zt\nvJHGHf8G4XD9s5LdaZ8n+QbXWPuTE51TGSExAhEa1zJCYgQiND4Zod91+05UECOgdYTECERoQjJC\nv62MkBiBCE3s9kFiv6mMkBiBCE3qIULfjiJiBCI0ORmhX1dGSIxAhKZ8kyIkRiBCb7p9K4qIEYjQ\n1GSEXldGSIxAhKa1jJAYgQhNT0boVWWExAhEaEYyQi+7DYsiYgQiNPObFCExAhF6URkhMQIRmtVD\nhIZGETECEZqdjNDzygiJEYjQnGSEnlVGSIxAhOa2jJAYgQjNS0boabchUUSMQITmJyP0pDJCYgQi\nNKNlhMQIvKMFyQg9FiExgsr3szAZoUfdBgdiBEXvZpEIiRG0fC+LkxF6KEJiBJXvZEkyQg9ESIyg\n8n0s7SFCgwIxooh3sSwZofsiJEZU8h6WJyN0T4TEiErewQoREiNacv8rkxG6K0JiRCV3vyoZoTvd\nBgZiRCMidFuExIhK7ny1CIkRLbnvNckI3RIhMaKSu16bjNBNERIjKrnndT1EaEAgRhRxx+uTEboh\nQmJEJfe7IRmh6yIkRlRytxtFqCUxwr1uSkbomgiJES2J0NVu/QMxooj73JyM0BUREiMqucstItSS\nGOEetyYjdFmExIhK7nBbMkKXRKiSGOH+ticjdFGEKokR7m5HDxHqFzQiRojQBRGqJEa4s53JCJ0X\noUpihPvalYzQORGqJEa4q90ihBi15J72JCN0VoQQIyrvaG8yQmdEqCUxQoROd+sbIEYF3EyfbvtE\nCDFqSYT2JyN0SoQQo0oidCAZoZMihBhVEqGDyQidEKGWxAgROi5CiFElETokQohRSyJ0OBmhYyKE\nGFUSoSPJCB3t1idAjIqI0NFkhI6IEGLUkggdFiHEiKr/477djolQS4iRCB1PRuiQCCFGlUToRDJC\nB0UIMaokQieTETogQi0hRiK0X4QQo0oidEqEWkKMROh0MkL7RAgxqiRCZ5IR2hsgRhT9H/XrIUJ7\nAsSokAidTUZod4AYFRKhc8kI7QoQo0IidF6EWkKMROhCMkI7oyEQIxHaEVBEjPyb9+92MRmh7QGF\nxEiELiUjtC0aAjESoa0BhcRIhC4nI7QloJAYidAVEWoJMRKhq8kIbQ5AjIr+DQf0EKFNAYXESISu\nJSO0MaCQGInQ9WSENgQgRoURupGM0PpoCMRIhNYFIEZF/zYDu90UIRCjlhG6lYzQ2mgIxEiE1gQg\nRoURup2M0OoAxKgwQneSEVoVgBgV/Z0HdbubjNDKAMSoYYRWBCBGhRG6l4zQ8gDEqDBC95MRWhaA\nGDWM0NIAxKjo7zK424NkhJYEIEaFEXqYjNDiAMRIhNoAMaqP0KNkhBYFIEZFf9Yh3R4nI7QwADFq\nGKEFAYhRYYSeJCM0PwAxKozQ02SE5gUgRkV/lqE9RGhuAGJUGKFnyQjNCUCMCiP0vOcIAWLUIEKz\nowIgRh9EDOv2IhmhWZEAiFF1hGZGBUCMPo3Qy2SEZkQFQIy67/9Wt1fJCE2PLECMCiM0LSoAYvRp\nhF6LENAkRp9G6E0yQlOjCCBGI3qI0JQoBIjR+8kITQ6ATIyKNykAGsXo/W4Tox4gRiIENIxRIkIT\nogggRv/oIULjIwn6xueDd7u9ne9X/DsKAD4a+m633yc/Gir95GqACP0hEZ7SGAEi9FYuQvUxAkTo\nj/ngiBHQJkLvV8YIEKHvdftTIizvdZtS+cnVABH6czJCI1t+qSJAhEZUfT4jQIS+3+0vyQgNb/ml\nigAR+lV8SowqgAj9NRmhX8ZXESMgEYr6CIkRkA1EIkK/iAQxAqrD8POq31OMQIR+2O3vySD8rDKA\nYgQi9I/SCIkRkAjAj3qI0E+jkBiBCP2z3cMXozwQoZ9EETECEfpxt3992K5dJtd1BAEY7VXEzMwk\nMzMzLDLryBbMzCRZZghPFhDoW+1MPdU5Vf33wUzfTzJ0jZAYQYII/dLmShQSIxChq8kIXY4iYgQi\nNG1AhC5FITECEbrWK0JiBCI0fUCELkYhMQIRup6M0IXoRIxAhH5ucz6KiBGI0Iw2N0YpQmIEInQu\niogRiNDMNjeTETobNcSoPxAhMQIRupV4EL+1ORNFxAhEaNaACJ2OQmIEInQ7GaFTUUSMQIRmi5AY\nQe8I3UlG6GQUESMQoTnJCH1tcyIKiRGI0F0REqNRgggdD8QIih6kuW3uJSN0LBAj6BShLyIkRlD5\n4Mxrcz8ZoaOBGEHHCB0JxAiKHpT5IiRG0DtCD5IROhyIERQ9GAuSEfrc5lAgRlAYoYciJEbQ60FY\nOCBCBwMxKoQIPUpG6EAgRp0gQp8qI4QYYeEXtXmcjND+QIw6QoT2RRHECAu+OBmhj9URQowQoSfJ\nCO2NIogRFnrJgAjtiUKIESL0tFeEECMs8NJkhD602R2FECNE6FmvCCFGWNhlAyK0KzpCjBChnVEE\nMcKCLm/zPLGg73tHCDFChHZEEcQIC7mizYtkhLZHJ4gRIvSuMkKIERZw5YAIbYtCiBEi9LJXhBAj\nLNyqZITettkaRRAjLNrqARHaEoUQI0ToVa8IIUZYrDUDIrQ5CiFGiNDrxEJNVkYIMcIirR0QobEA\nMUKEEKOpwOKsazOeWJw3bTZFR4gRIrQxQIyKWJT1IoQY0TtCE4kFmWizIUCMqPBXUEQIMaLnQmxM\nRmi8zfoAMaIwQm96RQjEyAJsGhChdQFiRKcIvW6zNkCMKLrwsTaTIoQYMUoRWhMgRhRd8OZkhF5V\nRgjEyMVuafM2GaHVAWLEVIgQiJGL3JqM0Ms2qwLEiMIIvesVIRAjF7ctGaEXbVYGiBFFF7a9d4RA\njETofTJCKwLEiKIL2pGM0PPeEQIxEqHlAWJE0YXsTEboWWWEQIxcxK42H5IRWhYgRogQTIUYOfjd\nyQg9bbM0oIgYOfA9bT6KEIjRqEToSZslAUXEyAHvFSEQo1GL0OKAImLkQPe1+ZQ40MeVEQIxcpD7\nB0RoUQCdYiRCjyojBGLk4A4MiNDCAMSo6MAOtvmcOLCHvSMEYiRCCwIQo6IDOiRCIEY9D+ZwMkIP\n2swPQIwKI/RFhECMeh3EkWSE7reZF4AYFR3AURECMRqlCN0TIRCjyi98rM3XZITmBiBGRV/0eDJC\nd0UIxKh3hOYEIEZFX+xEMkJ3RAjEqPILnRwQodkBiFHRFznV5lvii9wWIRCj3hGaFYAYFX3w08kI\n3RIhEKPKD3xGhHJAjPpHaGYAYlT0Ac+2+TnxAW+KEIhR5Qc7NyBCMwIQo6IPdD4ZoRsiBGLU849j\n10UIxKj6Q2xoM5GI0PT4TgAxevMvb3zte0cIEKONbd78Q4SmBdCJGF0VIfi/idGmNpMiBL2J0Vib\nn9r8EMB/J0ZnAuhIjPz/wq5AjESoKxAjEeoKxEiEugIxEqGuQIx+HBKhPwH33Lp+LeQF4QAAAABJ\nRU5ErkJggg==";

    /**
     * Built by joining literals with +, which Java folds into one constant at compile time.
     * Nothing is inserted between pieces, so a space or line break added inside the quotes would
     * become part of the data.
     */
    public static String IMAGE_BACK = "iVBORw0KGgoAAAANSUhEUgAAACAAAA" +
            "AgCAYAAABzenr0AAAAAXNSR0IArs4c6QAAAJhJREFUWAntV0EOwCAIM3vQ" +
            "fre7/90jHC6yg8FMIeClJAuZEVpqXbKUDFFKyfUxtNCXNnBKb8SSIMg6eR" +
            "+XfpyFSkKVwG9aPxfa6LYCvDt0yK4z0mwVDAfDNQW2XrXuFHxeE7WVvu0+" +
            "aELXY/Zauu7bqcI32IBEjAmZBUhACVaAMzwBJVgBzvDEjxIxv2YDEpnXQ3" +
            "PzhAn8AeTNFeCRtGTnAAAAAElFTkSuQmCC";

    /**
     * Like IMAGE_ERROR, this literal contains "\n" escapes, unlike IMAGE_BACK and IMAGE_GALLERY,
     * which have no line breaks.
     */
    public static String IMAGE_TABLET_BACK = "iVBORw0KGgoAAAANSUhEUgAAACcAAAAeCAQAAAAF38/bAAAA2ElEQVR4Aa3WJVRDURzH8eFuFSJE\npOI0pCM94GSsB6zj/RykognvhYbDWNrK3L5z39L7/W95+rkupkJBE/dcmjRBDc/AiwYr5xr4oEWB\nFXMKWGjTlO0QsNGlwTYBB30abAXwMqrBZoAAUxpsIkzBrAYbwQOsabAeHMC2BuvAChxrsFb+gTNK\nFFgz78At5ZqyPQMWjtgznJZinCr81IUryw/wygKzBtNQelecx7pCPFCUw3hHB8Ym2boOjC0Bc7E7\n/QIlWz7HdKBycZdvPfKNUbxtqw4VgiNPCF2gd07bDACvAAAAAElFTkSuQmCC";

    /**
     * A placeholder for the scanner's gallery button: a light rounded box with the word
     * "Gallery" in dark letters. Split into pieces like IMAGE_BACK, with no line breaks.
     */
    public static String IMAGE_GALLERY = "iVBORw0KGgoAAAANSUhEUgAAAFAAAAAgCAYAAACFM/9sAAAFcElEQVRo3u" +
            "2ab0hTaxzHP2e7lm5OtD+KJxhUlNxikGUy6k1IVOT6g0wjrvQiGP0hWgi9" +
            "iEioF72oaBUVBVHkUkoqaFImpUQvzJwh1lyxDAnxMCNrzZW5PO6+MM91ZL" +
            "Udu9cr7QOD33n4nd++53t4nuec5zwCo5AkKRPYAmwF/iTBaJ4DF4EKURTf" +
            "jDQKI4EkSX8BVyZa5SShVBTFSvhqYMI8VZSKolgpfO22PROtZpKSpWF4zE" +
            "ugji0ahieMBOrYKkiSFJloFZMZzUQLmOwkDBwnf6g5yev1cvXqVVpbW+nt" +
            "7SU5OZnMzEwWL16MxWJhwYIFcdXbuXMnzc3NZGdnU1NT8922/yNxG1hRUc" +
            "Hp06cZGhpS2sLhMMFgkI6ODp49e4bT6Zzo6/rPiMvAhw8fcurUKQA0Gg1W" +
            "qxWz2YzBYKC7u5umpib8fv9EX9N3CYfDTJky5ZfWjMvAc+fOKfH+/fvZsG" +
            "GDcpybm4vFYiEcDittt27dwuVy0dXVRV9fH0lJScyZM4eSkhLWrl2rSnBj" +
            "YyNOpxOv18uXL18wGo2UlJRQVFSk5Izu/uXl5TgcDl69ekVubi4tLS3odD" +
            "ru3r2LTqcDoKmpiV27dgFw7NgxVqxYEbOemCeR3t5efD4fAFlZWaxfv37M" +
            "vNF3uKWlhba2NkKhEGlpaXz+/BmPx0N5eTl1dXVxm+dyubDb7bjdbgYHB0" +
            "lOTqajo4PDhw9z4sSJb/IDgQB79uzB5/MhyzL5+fkAfPr0ifv37yt5DQ0N" +
            "AKSlpbF8+fK4NMVs4OiuOXv2bARheB3C5/ORl5cX9fN6vQCsWbOGGzdu0N" +
            "jYSF1dHbW1tWRmZgJw/fr1uIT29/fjcDiIRCKYzWbq6+upr69n8+bNAFRV" +
            "VdHd3f3NOUuWLOHmzZu4XC4KCwtZuHAhgDIxDQ0N8eDBAwBWr15NUlJSXL" +
            "pi7sKRyD/P2yPm/Yz8/Hzu3bvHtWvXCAQCDA4OIssyAK9fv45LqMfjoa+v" +
            "D4Cenh7KysoA+PDhg2LEkydPmDVrVpTOAwcOMHPmTKXNarXS3t5Oa2srXV" +
            "1dvH37lnfv3gGoGlZiNjA7O1uJOzs7iUQiCILA/Pnzefz4MZcvX+bs2bNK" +
            "jizL7N69G7fbPWa90WNlLLx//z7q/zs7O7/JCQaDUccZGRlR5gGsWrUKh8" +
            "NBMBikpqaG/v5+AIxGIyaT6d8zcPr06cybN4+XL1/i9/upra1V7phWq0Wj" +
            "iR4N2tvbFfOKioqw2+3o9Xp27NjxXVN/RHp6uhLv3buXTZs2/fScqVOnjt" +
            "lmsVioqqri9u3bSm9SO6nF9SZis9mU+ODBg5w8eZJHjx7x9OlTXrx4EZUb" +
            "CASUeNGiRej1evx+Px6PR5VQk8mEwWAAoLKyUhnvZFnG7XZjt9sJhUIx1b" +
            "JarQiCQE9PD36/H0EQVBsY12NMQUEB27Zt4/z588iyjNPpHPOhWavVYjKZ" +
            "0Ov1fPz4kaNHj9LQ0EBbW1vUWBoPKSkplJWVcejQISRJYuPGjUybNo1QKM" +
            "TAwABAzLWNRiNLly6lubkZGL7Boiiq0hX3u7DNZuPChQusXLmSGTNmoNVq" +
            "SUlJYe7cuRQXF3Pp0iVycnLIyMjg+PHj5OTkMDAwgM/nw2azkZeXp0oowL" +
            "p16zhz5gxms5nU1FSCwSDp6eksW7aMffv2odfrY65ltVqVuLCwULWm33Y5" +
            "q7q6miNHjqDT6bhz5w6pqamq6qhaTJjMVFdXc+XKFSRJAqC4uFi1efAbGh" +
            "gIBJAkCYPBQEFBAdu3bx9Xvd+2C/8qEguq40TD8Bf3BOp4rmF4u0ICdVxM" +
            "fFgfH1marxtlSidaySSkVBTFN4nNReqI3lw0QmJ72w8Zc3vb32/xIXBGYZ" +
            "GwAAAAAElFTkSuQmCC";
}
