#!/usr/bin/env python3
# -*- coding: utf-8 -*-
"""Language files for the ball and brick game.

Running this script writes three binary files into
src/main/resources/ :

  lang    : short n, then n language codes (writeUTF)
  txt_us  : English texts
  txt_es  : Spanish texts

Each txt_<code> file holds seven string lists one after another
(texts, labels[0] .. labels[5]); a list is a big-endian short count
followed by that many writeUTF strings. Unused slots hold ".".
In paragraph texts "|" is a line break.
"""

import os
import struct

OUT_DIR = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

LANGUAGES = ["us", "es"]

TEXTS_COUNT = 76


# ---------------------------------------------------------------------------
# Binary helpers (java.io.DataOutputStream semantics)
# ---------------------------------------------------------------------------

def modified_utf8(s):
    """Encode like Java's modified UTF-8 (used by DataOutputStream.writeUTF)."""
    out = bytearray()
    for ch in s:
        cp = ord(ch)
        if cp > 0xFFFF:
            # Supplementary characters become a surrogate pair, each encoded on its own.
            cp -= 0x10000
            units = [0xD800 + (cp >> 10), 0xDC00 + (cp & 0x3FF)]
        else:
            units = [cp]
        for u in units:
            if 0x0001 <= u <= 0x007F:
                out.append(u)
            elif u <= 0x07FF:  # includes U+0000 -> C0 80
                out.append(0xC0 | (u >> 6))
                out.append(0x80 | (u & 0x3F))
            else:
                out.append(0xE0 | (u >> 12))
                out.append(0x80 | ((u >> 6) & 0x3F))
                out.append(0x80 | (u & 0x3F))
    return bytes(out)


def write_utf(buf, s):
    data = modified_utf8(s)
    if len(data) > 0xFFFF:
        raise ValueError("string too long for writeUTF: %r" % s[:40])
    buf += struct.pack(">H", len(data))
    buf += data


def write_list(buf, strings):
    buf += struct.pack(">h", len(strings))
    for s in strings:
        write_utf(buf, s)


def indexed(count, entries):
    """Build a list of `count` strings; indices not in `entries` hold '.'."""
    result = ["."] * count
    for index, text in entries.items():
        if not 0 <= index < count:
            raise IndexError("index %d outside 0..%d" % (index, count - 1))
        result[index] = text
    return result


# ---------------------------------------------------------------------------
# English
# ---------------------------------------------------------------------------

US_TEXTS = {
    0: "English",
    1: "Exit",
    2: "Help",
    3: "About",
    5: "Back",
    8: "Off",
    9: "Yes",
    10: "No",
    11: "Return to the main menu? This level's progress is lost.",
    14: "Resume",
    15: "Version",
    16: "Loading...",
    18: "Options",
    19: "Language",
    20: "Play with sound?",
    22: "Music",
    25: "More games",
    26: "Visit our website for more games? The game will close.",
    33: "Scores",
    34: "Do you really want to exit?",
    35: "Score",
    36: "Quit game",
    40: "Quit this level and return to the main menu?",
    41: "Pause",
    42: "Play",
    52: "Level",
    57: "On",
    58: "Off",
    59: "Volume",
    61: "Low",
    62: "Medium",
    63: "High",
    67: "Main menu",
    68: "Best",
    69: "Awards",
    70: "Visit the US website? The game will close.",
    71: "Thanks for playing the demo! Get the full game for all 41 levels.",
    72: "Get full game",
    73: "US website",
    75: "Get it and exit",
}

US_LABELS0 = [
    "Easy",                                   # 0 level tiers
    "Normal",                                 # 1
    "Hard",                                   # 2
    "How to play",                            # 3 help topics
    "Controls",                               # 4
    "Items",                                  # 5
    "Power-ups",                              # 6
    "Awards",                                 # 7
    ".",                                      # 8
    "Level complete!",                        # 9
    "The ball is lost and your energy is gone. Try again!",   # 10
    "This is a demo. Continue?",              # 11
    "You finished the Easy levels!",          # 12
    "The Normal levels are now open.",        # 13
    "You finished the Normal levels! The Hard levels are now open.",  # 14
    "You finished all 41 levels. Congratulations!",  # 15
    ".",                                      # 16
    "New awards:",                            # 17
    "More games",                             # 18
]

US_AWARD_NAMES = [
    "Collector",
    "Power user",
    "Hunter",
    "Marathon",
    "Explorer",
    "Energizer",
    "Untouchable",
    "Careful",
    "Guardian",
]

US_AWARD_HOW = [
    "Catch 3 falling bonus points in one level.",
    "Catch 3 power-ups in one level.",
    "Defeat 5 creatures in one level.",
    "Play more than 7 balls in one level.",
    "Clear 10 levels.",
    "Earn more than 300 energy in one level.",
    "Clear 3 levels in a row without being hit by a creature's shot.",
    "Clear a level without setting off an explosive.",
    "Stop 8 creatures while they are eating a brick in one level.",
]

US_AWARD_DONE = [
    "Well done! You caught 3 falling bonus points in one level.",
    "Well done! You caught 3 power-ups in one level.",
    "Well done! You defeated 5 creatures in one level.",
    "Well done! You played more than 7 balls in one level.",
    "Well done! You cleared 10 levels.",
    "Well done! You earned more than 300 energy in one level.",
    "Well done! You cleared 3 levels in a row without being hit by a shot.",
    "Well done! You cleared a level without setting off an explosive.",
    "Well done! You stopped 8 creatures while they were eating a brick in one level.",
]

US_LABELS2 = {
    0: "Wide catcher",
    1: "Energy +20",
    2: "Power ball",
    3: "Fast ball",
    4: "Big ball",
    6: "Chain ball",
    9: "Bomb ball",
    12: "Stone gaze",
    14: "Slow ball",
    15: "Mirror world",
    16: "Safety net",
}

US_LABELS3 = {
    # level 1 (paddle)
    0: "Welcome! Use left and right to move the catcher. Press fire to launch the ball. "
       "Keep the ball in play and hit every brick until it breaks.||"
       "Where the ball meets the catcher decides where it goes: the left third sends it left, "
       "the middle sends it straight back and the right third sends it right.||"
       "Every new ball costs energy, and energy slowly comes back while bricks remain. "
       "When all bricks are gone the level is won; when the energy runs out it is lost.",
    # level 2 (orbit)
    1: "Orbit! The ball now flies inside a ring. Left and right turn the two gaps around "
       "the ring. Catch the ball on a gap or it is lost.",
    # level 3 (arcade)
    2: "Arcade! The ring now turns without limit, so you can spin the gaps all the way "
       "round. Stay quick and follow the ball.",
    # level 4: strong bricks
    3: "Some bricks are tougher than others. Strong bricks take several hits before "
       "they break, so keep hitting them!",
    # level 5: power-up capsules
    4: "See the capsules? Hit one to release a power-up. Each power-up helps you in its "
       "own way for a short time.",
    # level 6: deflectors
    5: "Deflectors send the ball off in a new direction. Use them to reach bricks that "
       "are hard to hit.",
    # level 7: bumpers
    6: "Bumpers kick the ball away with extra force. Watch out, the ball gets fast after "
       "a bump!",
    # level 8: bombs
    7: "Hit a bomb and it blows up the bricks around it. A great way to clear many "
       "bricks at once.",
    # level 9: brick eaters
    8: "Hungry creatures are here! They eat bricks. Hit a creature while it is eating "
       "to stop it.",
    # level 10: launchers
    9: "Launchers shoot the ball across the field. Aim for them to reach far away "
       "bricks.",
    # level 11: item thieves
    10: "These creatures steal items and carry them away. Hit them to make them drop "
        "what they carry.",
    # level 12: explosives
    11: "Careful with explosives! When one goes off it costs you energy. Try to clear "
        "the level without touching them.",
    # level 13: ghosts
    12: "Ghosts fade in and out. The ball passes through them while they are "
        "invisible, so time your shots.",
    # level 14: shooters
    13: "Shooters fire at your catcher. Dodge their shots or you lose energy. Hit them "
        "with the ball to stop them.",
    # level 15: pushers
    14: "Pushers move bricks around the field. Keep an eye on them, bricks may not stay "
        "where they were.",
    # level 33 (first part, joined with the second)
    15: "Walkers are on the move! They walk along fixed paths across the field and "
        "block the ball.",
    # level 33 (second part)
    16: "Wait for the right moment and hit them as they pass. Good luck, you are nearly "
        "at the end!",
}

US_LABELS4 = {
    # How to play (0..2)
    0: "Break all the bricks in a level to complete it. Clear levels to open new ones "
       "and earn awards.",
    1: "Bounce the ball with your catcher. In some levels the catcher is a ring with two "
       "gaps: turn the ring and catch the ball on a gap.",
    2: "Each new ball costs energy. While bricks remain, your energy slowly heals. When "
       "your energy reaches 0, the level is lost.",
    # Controls (3..4)
    3: "Left/right or 4/6: move the catcher or turn the ring.",
    4: "Fire or 5: launch the ball and turn text pages.|Right soft key: pause the game.",
    # Items (5..22, 17 is never shown)
    5: "Bricks: hit each brick until it breaks. Break them all to complete the level.",
    6: "Strong bricks: these take several hits before they break.",
    7: "Deflectors: they change the direction of the ball.",
    8: "Bumpers: they kick the ball away with extra force.",
    9: "Capsules: hit a capsule to release a power-up.",
    10: "Bombs: a bomb blows up the bricks around it.",
    11: "Launchers: they shoot the ball across the field.",
    12: "Explosives: they cost you energy when they go off. Avoid them!",
    13: "Pushers: they move bricks around the field.",
    14: "Walkers: they walk along fixed paths and block the ball.",
    15: "Brick eaters: these creatures eat bricks. Hit them while they eat to stop them.",
    16: "Carriers: these creatures steal items and carry them away. Hit them to get the "
        "items back.",
    17: ".",
    18: "Ghosts: they fade in and out. The ball passes through them when they are "
        "invisible.",
    19: "Shooters: they fire at your catcher. Their shots cost you energy.",
    20: "Bonus points: catch falling bonus points for extra score.",
    21: "Energy bar: shows your energy. At 0 the level is lost.",
    22: "Score bar: shows your score in this level.",
    # Power-ups (23..32)
    23: "Wide catcher: your catcher or the gaps in the ring get wider for a while.",
    24: "Energy: gives you 20 extra energy.",
    25: "Power ball: the ball smashes through bricks for a few hits.",
    26: "Fast ball: the ball moves faster for a while.",
    27: "Big ball: the ball gets bigger and easier to catch.",
    28: "Chain ball: the ball damages items close to the one it hits.",
    29: "Bomb ball: the ball blows up everything close to the brick it hits.",
    30: "Stone gaze: creatures in front of the ball are turned to stone.",
    31: "Slow ball: the ball moves slower for a while.",
    32: "Mirror world: the ring is turned inside out, so catch the ball on the walls, not "
        "the gaps.|Safety net: saves one lost ball.",
}

US_LABELS5 = ["A ball and brick game for mobile phones.", ".",
              "In this level the ball flies inside a ring. Left and right turn the two gaps; catch the ball on a gap to send it back."]


# ---------------------------------------------------------------------------
# Spanish
# ---------------------------------------------------------------------------

ES_TEXTS = {
    0: "Español",
    1: "Salir",
    2: "Ayuda",
    3: "Acerca de",
    5: "Atrás",
    8: "Apagado",
    9: "Sí",
    10: "No",
    11: "¿Volver al menú principal? Se perderá el progreso de este nivel.",
    14: "Continuar",
    15: "Versión",
    16: "Cargando...",
    18: "Opciones",
    19: "Idioma",
    20: "¿Jugar con sonido?",
    22: "Música",
    25: "Más juegos",
    26: "¿Visitar nuestra web para ver más juegos? El juego se cerrará.",
    33: "Puntuaciones",
    34: "¿Seguro que quieres salir?",
    35: "Puntos",
    36: "Abandonar",
    40: "¿Abandonar este nivel y volver al menú principal?",
    41: "Pausa",
    42: "Jugar",
    52: "Nivel",
    57: "Sí",
    58: "No",
    59: "Volumen",
    61: "Bajo",
    62: "Medio",
    63: "Alto",
    67: "Menú principal",
    68: "Récord",
    69: "Logros",
    70: "¿Visitar la web de EE. UU.? El juego se cerrará.",
    71: "¡Gracias por jugar a la demo! Consigue el juego completo con los 41 niveles.",
    72: "Juego completo",
    73: "Web de EE. UU.",
    75: "Conseguir y salir",
}

ES_LABELS0 = [
    "Fácil",                                  # 0
    "Normal",                                 # 1
    "Difícil",                                # 2
    "Cómo jugar",                             # 3
    "Controles",                              # 4
    "Objetos",                                # 5
    "Potenciadores",                          # 6
    "Logros",                                 # 7
    ".",                                      # 8
    "¡Nivel completado!",                     # 9
    "Has perdido la bola y no te queda energía. ¡Inténtalo de nuevo!",  # 10
    "Esto es una demo. ¿Continuar?",          # 11
    "¡Has terminado los niveles fáciles!",    # 12
    "Los niveles normales ya están abiertos.",  # 13
    "¡Has terminado los niveles normales! Los niveles difíciles ya están abiertos.",  # 14
    "Has terminado los 41 niveles. ¡Enhorabuena!",  # 15
    ".",                                      # 16
    "Nuevos logros:",                         # 17
    "Más juegos",                             # 18
]

ES_AWARD_NAMES = [
    "Coleccionista",
    "Potenciado",
    "Cazador",
    "Maratón",
    "Explorador",
    "Energético",
    "Intocable",
    "Prudente",
    "Guardián",
]

ES_AWARD_HOW = [
    "Atrapa 3 puntos extra que caen en un mismo nivel.",
    "Atrapa 3 potenciadores en un mismo nivel.",
    "Derrota a 5 criaturas en un mismo nivel.",
    "Juega más de 7 bolas en un mismo nivel.",
    "Supera 10 niveles.",
    "Consigue más de 300 de energía en un mismo nivel.",
    "Supera 3 niveles seguidos sin recibir ningún disparo de una criatura.",
    "Supera un nivel sin hacer estallar ningún explosivo.",
    "Detén a 8 criaturas mientras se comen un ladrillo en un mismo nivel.",
]

ES_AWARD_DONE = [
    "¡Bien hecho! Atrapaste 3 puntos extra que caían en un mismo nivel.",
    "¡Bien hecho! Atrapaste 3 potenciadores en un mismo nivel.",
    "¡Bien hecho! Derrotaste a 5 criaturas en un mismo nivel.",
    "¡Bien hecho! Jugaste más de 7 bolas en un mismo nivel.",
    "¡Bien hecho! Superaste 10 niveles.",
    "¡Bien hecho! Conseguiste más de 300 de energía en un mismo nivel.",
    "¡Bien hecho! Superaste 3 niveles seguidos sin recibir ningún disparo.",
    "¡Bien hecho! Superaste un nivel sin hacer estallar ningún explosivo.",
    "¡Bien hecho! Detuviste a 8 criaturas mientras se comían un ladrillo en un mismo nivel.",
]

ES_LABELS2 = {
    0: "Receptor ancho",
    1: "Energía +20",
    2: "Bola potente",
    3: "Bola rápida",
    4: "Bola grande",
    6: "Bola en cadena",
    9: "Bola bomba",
    12: "Mirada de piedra",
    14: "Bola lenta",
    15: "Mundo espejo",
    16: "Red de seguridad",
}

ES_LABELS3 = {
    0: "¡Bienvenido! Usa izquierda y derecha para mover el receptor. Pulsa disparo para "
       "lanzar la bola. Mantén la bola en juego y golpea cada ladrillo hasta romperlo.||"
       "El punto donde la bola toca el receptor decide adónde va: el tercio izquierdo la "
       "manda a la izquierda, el centro la devuelve recta y el tercio derecho a la derecha.||"
       "Cada bola nueva cuesta energía, y la energía vuelve poco a poco mientras queden "
       "ladrillos. Sin ladrillos ganas el nivel; sin energía lo pierdes.",
    1: "¡Órbita! Ahora la bola vuela dentro de un anillo. Izquierda y derecha hacen girar "
       "los dos huecos del anillo. Atrapa la bola en un hueco o la perderás.",
    2: "¡Arcade! Ahora el anillo gira sin límite, así que puedes dar la vuelta completa "
       "a los huecos. Sé rápido y sigue la bola.",
    3: "Algunos ladrillos son más duros que otros. Los ladrillos fuertes necesitan varios "
       "golpes para romperse, ¡así que insiste!",
    4: "¿Ves las cápsulas? Golpea una para liberar un potenciador. Cada potenciador te "
       "ayuda a su manera durante un rato.",
    5: "Los deflectores envían la bola en otra dirección. Úsalos para alcanzar ladrillos "
       "difíciles.",
    6: "Los rebotadores lanzan la bola con más fuerza. ¡Cuidado, la bola sale muy rápida!",
    7: "Golpea una bomba y destruirá los ladrillos de su alrededor. Una gran forma de "
       "romper muchos ladrillos a la vez.",
    8: "¡Llegan criaturas hambrientas! Se comen los ladrillos. Golpea a una criatura "
       "mientras come para detenerla.",
    9: "Los lanzadores disparan la bola de un lado a otro. Apunta hacia ellos para "
       "alcanzar ladrillos lejanos.",
    10: "Estas criaturas roban objetos y se los llevan. Golpéalas para que suelten lo "
        "que llevan.",
    11: "¡Cuidado con los explosivos! Si uno estalla, pierdes energía. Intenta superar el "
        "nivel sin tocarlos.",
    12: "Los fantasmas aparecen y desaparecen. La bola los atraviesa cuando son "
        "invisibles, así que elige bien el momento.",
    13: "Los tiradores disparan a tu receptor. Esquiva sus disparos o perderás energía. "
        "Golpéalos con la bola para detenerlos.",
    14: "Los empujadores mueven los ladrillos por el campo. Vigílalos: los ladrillos "
        "pueden cambiar de sitio.",
    15: "¡Los caminantes están en marcha! Recorren caminos fijos por el campo y "
        "bloquean la bola.",
    16: "Espera el momento justo y golpéalos cuando pasen. ¡Suerte, ya casi llegas al "
        "final!",
}

ES_LABELS4 = {
    0: "Rompe todos los ladrillos de un nivel para completarlo. Supera niveles para "
       "abrir otros nuevos y ganar logros.",
    1: "Haz rebotar la bola con tu receptor. En algunos niveles el receptor es un anillo "
       "con dos huecos: gira el anillo y atrapa la bola en un hueco.",
    2: "Cada bola nueva cuesta energía. Mientras queden ladrillos, tu energía se "
       "recupera poco a poco. Si tu energía llega a 0, pierdes el nivel.",
    3: "Izquierda/derecha o 4/6: mover el receptor o girar el anillo.",
    4: "Disparo o 5: lanzar la bola y pasar las páginas de texto.|Tecla derecha: "
       "pausar el juego.",
    5: "Ladrillos: golpea cada ladrillo hasta romperlo. Rómpelos todos para completar "
       "el nivel.",
    6: "Ladrillos fuertes: necesitan varios golpes para romperse.",
    7: "Deflectores: cambian la dirección de la bola.",
    8: "Rebotadores: lanzan la bola con más fuerza.",
    9: "Cápsulas: golpea una cápsula para liberar un potenciador.",
    10: "Bombas: una bomba destruye los ladrillos de su alrededor.",
    11: "Lanzadores: disparan la bola de un lado a otro del campo.",
    12: "Explosivos: si estallan, pierdes energía. ¡Evítalos!",
    13: "Empujadores: mueven los ladrillos por el campo.",
    14: "Caminantes: recorren caminos fijos y bloquean la bola.",
    15: "Comeladrillos: estas criaturas se comen los ladrillos. Golpéalas mientras "
        "comen para detenerlas.",
    16: "Ladrones: estas criaturas roban objetos y se los llevan. Golpéalas para "
        "recuperarlos.",
    17: ".",
    18: "Fantasmas: aparecen y desaparecen. La bola los atraviesa cuando son "
        "invisibles.",
    19: "Tiradores: disparan a tu receptor. Sus disparos te quitan energía.",
    20: "Puntos extra: atrapa los puntos extra que caen para sumar más puntuación.",
    21: "Barra de energía: muestra tu energía. Si llega a 0, pierdes el nivel.",
    22: "Barra de puntos: muestra tu puntuación en este nivel.",
    23: "Receptor ancho: tu receptor o los huecos del anillo se ensanchan durante un "
        "rato.",
    24: "Energía: te da 20 puntos de energía extra.",
    25: "Bola potente: la bola atraviesa los ladrillos durante unos cuantos golpes.",
    26: "Bola rápida: la bola se mueve más deprisa durante un rato.",
    27: "Bola grande: la bola se hace más grande y es más fácil de atrapar.",
    28: "Bola en cadena: la bola daña los objetos cercanos al que golpea.",
    29: "Bola bomba: la bola hace estallar todo lo que rodea al ladrillo que golpea.",
    30: "Mirada de piedra: las criaturas que están delante de la bola se convierten en "
        "piedra.",
    31: "Bola lenta: la bola se mueve más despacio durante un rato.",
    32: "Mundo espejo: el anillo se invierte, así que atrapa la bola en las paredes y "
        "no en los huecos.|Red de seguridad: salva una bola perdida.",
}

ES_LABELS5 = ["Un juego de bola y ladrillos para teléfonos móviles.", ".",
              "En este nivel la bola vuela dentro de un anillo. Izquierda y derecha giran los dos huecos; atrapa la bola en un hueco para devolverla."]


# ---------------------------------------------------------------------------
# Assembly
# ---------------------------------------------------------------------------

def build_lists(texts, labels0, names, how, done, labels2, labels3, labels4, labels5):
    assert len(labels0) == 19
    assert len(names) == len(how) == len(done) == 9
    lists = [
        indexed(TEXTS_COUNT, texts),
        list(labels0),
        list(names) + list(how) + list(done),   # 27 entries
        indexed(17, labels2),
        indexed(20, labels3),
        indexed(33, labels4),
        list(labels5),
    ]
    expected = [76, 19, 27, 17, 20, 33, 3]
    got = [len(x) for x in lists]
    assert got == expected, got
    for lst in lists:
        for s in lst:
            assert s, "empty string; use '.' for unused slots"
    return lists


LANGUAGE_LISTS = {
    "us": build_lists(US_TEXTS, US_LABELS0, US_AWARD_NAMES, US_AWARD_HOW, US_AWARD_DONE,
                      US_LABELS2, US_LABELS3, US_LABELS4, US_LABELS5),
    "es": build_lists(ES_TEXTS, ES_LABELS0, ES_AWARD_NAMES, ES_AWARD_HOW, ES_AWARD_DONE,
                      ES_LABELS2, ES_LABELS3, ES_LABELS4, ES_LABELS5),
}


def check_same_slots(a, b):
    """Both languages must leave the same slots unused."""
    for la, lb in zip(a, b):
        for i, (x, y) in enumerate(zip(la, lb)):
            assert (x == ".") == (y == "."), (i, x, y)


def main():
    check_same_slots(LANGUAGE_LISTS["us"], LANGUAGE_LISTS["es"])
    os.makedirs(OUT_DIR, exist_ok=True)

    buf = bytearray()
    write_list(buf, LANGUAGES)
    with open(os.path.join(OUT_DIR, "lang"), "wb") as f:
        f.write(buf)

    for code in LANGUAGES:
        buf = bytearray()
        for lst in LANGUAGE_LISTS[code]:
            write_list(buf, lst)
        with open(os.path.join(OUT_DIR, "txt_" + code), "wb") as f:
            f.write(buf)


if __name__ == "__main__":
    main()
