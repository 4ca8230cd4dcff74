package nxm.ice.lib;

public class IceGPS extends IceIOM {

	public static int lvco;
	public static int loff;
	public static int mode;
	public static int calib;
	public static int dfvco;
	public static int dpvco;
	public static int cvco;
	public static int acc_off;
	public static int acc_dif;
	public static int acc_sav;
	public static int nos;
	public static int dop;
	public static int sog;
	public static int count;
	public static int week;
	public static int sow;
	public static int alt;
	public static int lat;
	public static int lon;
	public static int mrev;
	public static int debug;

	// --------------------------------------------------------------------------
	// das GPS-Modell
	// --------------------------------------------------------------------------

	public static void run() {

		loff		= 0;		// alter Offset in Takten
		lvco		= 0x94000000;	// VCO-Startwert
		mode		= 0;		// Regler-Mode
		dop			= 10;		// Dillution of precision
		sog			= 100;		// Geschwindigkeit über Grund (speed over ground)
		nos			= 0;		// Anzahl der Satelliten
		count		= 0;		// Zaehler der TM

		awBus(0x10000, 1);
		awBus(0x80000, 22);
		
		int c = arMem(8);		// Konfiguration
		mrev		= (c >> 24) & 0xFF;
		lvco		= mrev > 0x01 ? 0x94000000 : 0x88000000;

		int dt		= 1;		// Lebenszeichen-Zaehler

		while(true) {

			awMem(0xFD00FFFC, dt);

			// In mode 0 the first 1000 passes only update the heartbeat.
			if (mode == 0 && dt < 1000) {
				dt++;
				continue;
			}

			c = getStatus();
			int t = getTenths(c);

			if (t == 0) {
				awMem(0x100, 0);
			}

			if (t == 1) {
				processTick(c);
				// Waiting until the phase changes keeps one tick from being handled twice.
				while (getStatusTenths() == 1)
					udelay(10);
			}

			if (t == 3) {
				processNEMA(c);
				while (getStatusTenths() == 3)
					udelay(10);
			}

			dt++;

		}
	}

	public static int getStatus() {
		return arBusSync(0x10000);
	}

	public static int getTenths(int c) {
		return (c >> 28) & 0x00000007;
	}

	public static int getStatusTenths() {
		return getTenths(getStatus());
	}

	/** Verarbeitet einen sekündlichen Tick, zieht den Offset ab
	 * und regelt den VCO nach */

	public static void processTick(int c) {

		int tick = c & 0xFFFFFFF;
		// Tick counts are 28 bits wide and wrap at 160000000. Values above half are folded to
		// negative, so 159999000 becomes -1000 and the offset stays signed.
		if (tick > 80000000) tick -= 160000000;
		awMem(28, c);

		int cfg = arMem(8);				// Konfiguration
		int tso = (cfg >> 8) & 0xFF;	// Tick-Offset
		int nav = (cfg >> 16) & 0xFF;	// Anzahl zu mittelnder Ticks
		mrev = (cfg >> 24) & 0xFF;	// MOTHER-Version

		if ((cfg & 0x80) != 0) {
			int cmd = arMem(12);
			if (cmd != 0) {
				lvco = cmd;
				count = -4;
			}
			// Mode 8 matches no regulator branch, so lvco stays at the loaded value.
			mode = 8;	// PLL setzen
			// Clearing word 12 acknowledges the command, so it is applied only once.
			awMem(12, 0);
		}

		if (mode == 0 && (cfg & 0x08) != 0) {
			// Wenn mode == 0 und GO
			count = -4;	// ACC loeschen
			mode = -1;
		}

		tick -= tso;
		if (mode == 6 && (tick > 1600 || tick < -1600)) {
			// Wenn mode == 6 und Abweichung > 1600
			count = -4;	// neu anfangen
		}

		// loff still holds the previous tick here, so dif is the change between consecutive ticks.
		int dif = tick - loff;

		// A restart in mode 6 goes back to the last captured coarse value instead of the drifted
		// one.
		if (count <= -4 && mode == 6) lvco = cvco;
		// count -4 writes 1 and count -3 writes 0, so the register is held for one tick.
		if (count <= -4)	awBus(0x10000, 1);
		if (count == -3)	awBus(0x10000, 0);

		// The tables at 0x200 and 0x300 hold 64 words each. The first four ticks after count = -4
		// are not stored.
		if (count >= 0 && count < 64) {
			setOff(count, tick);
			setDif(count, dif);
		}

		count++;

		// Wenn nos > 6 und sog < 20 und dop < 3
		if (nos > 6 && sog < 20 && dop < 3 && mode == 0) {
			mode = 1;
			count = -4;
		}

		if (mode >= 1 && mode <= 2 && count >= nav) {

			// Wenn mode==1||2 UND count>=nav
			// Summe der Differenzen ueber nav Ticks ermitteln und
			// den VCO-Wert abhaengig davon grob nachregeln

			acc_dif = getAccDif(nav);
			dpvco = 0;

			if (acc_dif > 50) {
				// acc_dif > +50 --> grosser Schritt nach unten
				dpvco = -0x100; 
				mode = 1;
			} else if (acc_dif > 2) {
				// acc_dif > +2 --> kleiner Schritt nach unten
				dpvco = -0x10;	
				mode = 2;
			} else if (acc_dif < -50) {
				dpvco = 0x100;
				mode = 1;
			} else if (acc_dif < -2) {
				dpvco = 0x10;
				mode = 2;
			} else {
				// Inside the ±2 dead band the current lvco is kept in cvco, and a restart in mode
				// 6 reloads it.
				cvco = lvco;
				mode = 6;
			}

			// Only the upper 16 bits of lvco reach the bus, so the steps are 0x100, 0x10 and 0x02
			// output units.
			lvco += (dpvco << 16);
			count = -4;

		} else {

			if (mode == 6 && count > 0) {

				// Wenn mode == 6 (Feinregler)

				acc_off = getAccOff(1); // Ermittle den Phasenfehler
				acc_dif = getAccDif(1); // Ermittle den Fehler seit dem
							// letzten Tick

				dpvco = 0;

				// Wenn acc_off > 0 UND acc_dif >= 0 ...
				if (acc_off > 0 && acc_dif >= 0) {
					// The fine loop steps only when the phase error and its change since the last
					// tick share a sign, so an error that is already shrinking is left alone.
					dpvco = -0x02;
				}

				// Wenn acc_off < 0 UND acc_dif <= 0 ...
				if (acc_off < 0 && acc_dif <= 0) {
					dpvco = 0x02;
				}

				lvco += (dpvco << 16);
				count = 0;

			} else {

				// Negative modes hold count at 0 once it gets there, so each tick overwrites slot
				// 0 and no regulator runs.
				if (mode < 0 && count > 0) {
					count = 0;
				}
			}
		}

		loff = tick;

		// VCO-Wert ausgeben
		awBus(0x40000, lvco >> 16);

		// Regler-Mode und count senden
		awMem(32, (mode << 24) | ((count & 0xFF) << 16) | (dop << 8) | (nos));

		// Status senden
		awMem(36, c);

		// Tick-Offset senden
		awMem(40, tick);

		// Differenz des aktuellen Ticks zu dem letzten Tick senden
		awMem(44, dif);

		// Ermittelten Phasenfehler senden
		awMem(48, acc_off);

		// Aufsummierte Differenzen senden
		awMem(52, acc_dif);

		// VCO-Wert senden
		awMem(56, lvco);

		// Kalibrierungswert senden
		awMem(60, calib);

		// Korrekturfaktor Phase senden
		awMem(64, dpvco);

		// Korrekturfaktor Frequenz senden
		awMem(68, dfvco);
	}

	public static void setOff(int i, int tick) {
		awMem(0x200 + (i << 2), tick);
	}

	public static int getAccOff(int nav) {
		int sum = 0;
		for (int i=0; i<nav; i++) {
			sum += arMem(0x200 + (i << 2));
		}
		return sum;
	}

	public static void setDif(int i, int dif) {
		awMem(0x300 + (i << 2), dif);
	}

	public static int getAccDif(int nav) {
		int sum = 0;
		for (int i=0; i<nav; i++) {
			sum += arMem(0x300 + (i << 2));
		}
		return sum;
	}

	public static void copyNEMA(int len) {

		// 0x100 is 1 while the block is being written and 2 once it is complete. The main loop
		// resets it to 0 at tenths 0.
		awMem(0x100, 1);

		// Packs week<<16 | dop<<12 | mode<<8 | nos. Week 2000, dop 2, mode 6 and nos 8 give
		// 0x07D02608.
		int w = week;
		w <<= 4;
		w |= dop;
		w <<= 4;
		w |= mode & 0xF;
		w <<= 8;
		w |= nos;
		awMem(0x104, w);

		awMem(0x108, sow);	// SOW

		awMem(0x10C, alt);	// ALT

		awMem(0x110, lat);	// LAT

		awMem(0x114, lon);	// LON

		awMem(0x118, len);	// NEMA-Laenge

		awMem(0x100, 2);
	}

	public static void processNEMA(int c) {

		int iadr = 0x020000;
		int nadr = 0x020000;

		while (iadr < 0x020400) {
			nadr = checkLine(iadr);
			if (nadr == 0) break;
			iadr = nadr;
		}

		// The length runs to the byte before the line where scanning stopped.
		c = iadr - 1 - 0x020000;
		copyNEMA(c);
	}

	/**
	 * Fraction digits stop after nach but are never padded: "12.5" with nach 2 gives 125, and
	 * "12.55" gives 1255. With nach 0 reading stops at the point, so "1.8" gives 1.
	 */
	public static int parseDec(int iadr, int nadr, int nach) {

		boolean psign = false;
		boolean ppoin = false;

		int dec = 0;

		while (iadr < nadr) {
			int c = arBus(iadr++);
			if (c == 0x2E)	ppoin = true;
			else
			if (c == 0x2B);
			else
			if (c == 0x2D)	psign = true;
			else
			if (c >= 0x30 && c <= 0x39) {
				dec *= 10;
				dec += (c - 0x30);
				if (ppoin) nach--;
			} else
				break;
			if (ppoin && nach <= 0) break;
		}

		if (psign) dec = -dec;
		return dec;
	}

	public static int checkLine(int iadr) {

		// Diese Funktion ist recht grosszuegig bei den Inhalten,
		// wobei korrupte Daten zu unbestimmten Werten fuehren.

		int c1 = arBus(iadr + 3);
		int c2 = arBus(iadr + 4);
		int c3 = arBus(iadr + 5);

		if (c1 == 0x52 && c2 == 0x4D && c3 == 0x43) {
			// $xxRMC? Recommended Minimum Sentence

			iadr = nextField(iadr, 7);
			int nadr = nextField(iadr, 1);

			sog = parseDec(iadr, nadr, 0);

		} else

		if (c1 == 0x47 && c2 == 0x47 && c3 == 0x41) {
			// $xxGGA? Global Position System-Daten

			iadr = nextField(iadr, 2);
			int nadr = nextField(iadr, 1);

			lat = parseDec(iadr, nadr, 4);

			// nadr is the start of the field after the number, which holds the hemisphere letter.
			if (arBus(nadr) == 0x53) lat = -lat;	// 'S'

			awMem(0x50, lat);

			iadr = nextField(nadr, 1);
			nadr = nextField(iadr, 1);

			lon = parseDec(iadr, nadr, 4);

			if (arBus(nadr) == 0x57) lon = -lon;	// 'W'

			awMem(0x54, lon);

			iadr = nextField(nadr, 4);
			nadr = nextField(iadr, 1);

			alt = parseDec(iadr, nadr, 2);

			awMem(0x58, alt);

		} else

		if (c1 == 0x47 && c2 == 0x53 && c3 == 0x41) {
			// $xxGSA? Satelliten auf denen die Position beruht

			iadr = nextField(iadr, 15);
			int nadr = nextField(iadr, 1);

			dop = parseDec(iadr, nadr, 0);

			// copyNEMA packs dop into four bits.
			if (dop > 15) dop = 15;
			awMem(0x5C, dop);

		} else

		if (c1 == 0x47 && c2 == 0x53 && c3 == 0x56) {
			// $xxGSV? All the satellites that are in sight

			iadr = nextField(iadr, 3);
			int nadr = nextField(iadr, 1);

			nos = parseDec(iadr, nadr, 0);

			awMem(0x60, nos);

		} else

		if (c1 == 0x4C && c2 == 0x59 && c3 == 0x54) {
			// $xxLYT? Zeit, Datum, Woche und SOW

			int t = 0;
			int w = 0;
			int m = 0;
			int y = 0;

			iadr = nextField(iadr, 1);
			int nadr = nextField(iadr, 1);

			// hhmmss becomes seconds of the day: "123456" gives 45296.
			if (nadr - iadr >= 6) {
				t += arBCD(iadr, 5);
				t += arBCD(iadr, 4) * 10;
				t += arBCD(iadr, 3) * 60;
				t += arBCD(iadr, 2) * 600;
				t += arBCD(iadr, 1) * 3600;
				t += arBCD(iadr, 0) * 36000;
			}

			iadr = nextField(iadr, 1);
			nadr = nextField(iadr, 1);

			if (nadr - iadr >= 6) {
				w = arBCD(iadr, 0) * 10 + arBCD (iadr, 1);
				m = arBCD(iadr, 2) * 10 + arBCD (iadr, 3);
				y = arBCD(iadr, 4) * 10 + arBCD (iadr, 5);
			}

			// A time of exactly 000000 or a year of 00 skips the update.
			if (t != 0 && y != 0)
				processIRB(y, m, w, t);

			iadr = nextField(iadr, 2);
			nadr = nextField(iadr, 1);

			week = parseDec(iadr, nadr, 0);

			// For mrev up to 0x01 the parsed week is raised by 1024.
			if (mrev <= 0x01) week += 1024;

			awMem(0x64, week);

			iadr = nextField(nadr, 1);

			sow = parseDec(nadr, iadr, 3);

			awMem(0x68, sow);

		} else

		if (c1 == 0x4C && c2 == 0x59 && c3 == 0x53) {
			// $xxLYS? beendet die Auswertung

			return 0;
		}

		// nextLine stops at '$', '#' or 0 and gives up after 200 bytes.
		iadr = nextLine(iadr, 200);
		return iadr;
	}

	public static void processIRB(int y, int m, int w, int t) {

		int i0 = 0;
		int i1 = 0;
		int i2 = 0;

		int d = getDoY(w, m, y);

		awMem(0x10, y);
		awMem(0x14, d);
		awMem(0x18, t);

		// The encoded time is one second ahead and rolls into the next day at 86400.
		t++;
		if (t >= 86400) {
			d++;
			t -= 86400;
		}

		// Sekunden des Tages
		i2 |= (t << 8);

		// scU -- Zehner der Stunden
		int scU = 0;
		int j = 36000;
		while (t >= j) {
			t -= j;
			scU++;
		}
		i0 |= (scU << 23);

		// scT -- Einer der Stunden
		j = 3600;
		int scT = 0;
		while (t >= j) {
			t -= j;
			scT++;
		}
		i0 |= (scT << 18);

		// mnU -- Zehner der Minuten
		j = 600;
		int mnU = 0;
		while (t >= j) {
			t -= j;
			mnU++;
		}
		i0 |= (mnU << 14);

		// mnT -- Einer der Minuten
		j = 60;
		int mnT = 0;
		while(t >= j) {
			t -= j;
			mnT++;
		}
		i0 |= (mnT << 9);

		// hrU -- Zehner der Sekunden
		j = 10;
		int hrU = 0;
		while (t >= j) {
			t -= j;
			hrU++;
		}
		i0 |= (hrU << 6);

		// Einer der Sekunden
		hrU = t;
		i0 |= (hrU << 1);

		// Hunderter der Tage
		j = 100;
		hrU = 0;
		while (d >= j) {
			d -= j;
			hrU++;
		}
		i1 |= (hrU << 4);

		// Zehner der Tage
		j = 10;
		hrU = 0;
		while (d >= j) {
			d -= j;
			hrU++;
		}
		i1 |= hrU;


		// Einer der Tage
		hrU = d;
		i0 |= (hrU << 27);

		// Zehner des Jahres
		j = 10;
		hrU = 0;
		while (y >= j) {
			y -= j;
			hrU++;
		}
		i1 |= hrU << 18;


		// Einer des Jahres
		hrU = y;
		i1 |= (hrU << 13);

		awBus(0x20000, i0);
		awBus(0x20004, i1);
		awBus(0x20008, i2);
	}

	public static int arBCD(int iadr, int offs) {
		int c = arBus(iadr + offs);
		c -= 0x30;
		return c;
	}

	public static int findChar(int iadr, int e, int ac) {
		while (e > iadr)
			if (arBus(iadr) == ac) break;
			else iadr++;
		return iadr;
	}

	public static int nextLine(int iadr, int e) {
		iadr++;
		while (arBus(iadr) != 0x24 && arBus(iadr) != 0x23 &&
			arBus(iadr) != 0 && e > 0) {
			iadr++;
			e--;
		}
		return iadr;
	}

	// Ueberspringt n Felder (durch ',' oder '*' getrennt), haelt bei 0 an
	public static int nextField(int iadr, int n) {
		while (n > 0) {
			int c = arBus(iadr++);
			if (c == 0x2C) n--;	// ','
			if (c == 0x2A) n--;	// '*'
			if (c == 0) break;
		}
		return iadr;
	}

	/**
	 * d is the day of the month, and the leap year is taken from the two-digit year. 1 March of
	 * year 24 gives 61.
	 */
	public static int getDoY(int d, int m, int y) {
		if (m > 1) d += 31;
		if (m > 2) d += 28;
		if (m > 3) d += 31;
		if (m > 4) d += 30;
		if (m > 5) d += 31;
		if (m > 6) d += 30;
		if (m > 7) d += 31;
		if (m > 8) d += 31;
		if (m > 9) d += 30;
		if (m > 10) d += 31;
		if (m > 11) d += 30;
		if (m > 2 && (y & 3) == 0) d++;
		return d;
	}

	public static int addBCD(int t, int bcd, int off) {
		return t | (bcd << off);
	}
}
